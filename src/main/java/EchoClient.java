/*
 * Requests a security token from a token service over HTTPS, stores it in the client's token
 * store, and then sends an echo request secured by a service policy that refers to that token by
 * its id. main fixes the order of calls. The trust-store system properties come first so the HTTPS
 * call can validate the server certificate. The token is stored in the shared configuration
 * context before callEcho, because the service client built on that same context names the token
 * only by its id.
 */
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.rahas.RahasConstants;
import org.apache.rahas.Token;
import org.apache.rahas.TokenStorage;
import org.apache.rahas.TrustException;
import org.apache.rahas.TrustUtil;
import org.apache.rahas.client.STSClient;
import org.apache.rampart.policy.model.CryptoConfig;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.ws.secpolicy.Constants;

/**
 * Obtains a token from the STS and uses it to call the echo proxy service.
 */
public class EchoClient {

    static final String ESB_ECHO_ENDPOINT = "http://localhost:8285/services/EchoProxy";
    static final String STS_EPR = "https://localhost:9443/services/wso2carbon-sts";

    public static void main (String[] args) throws Exception {

        setTrustStoreParameters();

        // Loads modules and client settings from the local repo directory; this single context is
        // passed to every later step, so the token store and engaged modules are shared.
        ConfigurationContext configurationContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem("repo","repo/conf/client.axis2.xml");

        Token responseToken = getToken(configurationContext);

        System.out.println(responseToken.getToken());

        // The id later passed as customIssuedToken points at this stored entry, so storing must
        // happen before callEcho.
        storeToken(responseToken, configurationContext);

        callEcho(responseToken, configurationContext);

    }

    private static Token getToken (ConfigurationContext configurationContext) throws Exception {

        STSClient stsClient = new STSClient(configurationContext);
        // The template carries the token type, key type, key size and claims; the action is the
        // message action of the request.
        stsClient.setRstTemplate(getRSTTemplate());
        stsClient.setAction("http://schemas.xmlsoap.org/ws/2005/02/trust/RST/SCT");

        Options stsOptions = new Options();
        // A two-minute limit on waiting for the token service.
        stsOptions.setTimeOutInMilliSeconds(2 * 60 * 1000);
        stsClient.setOptions(stsOptions);

        Policy stsPolicy = loadSTSPolicy("resources/policies/sts.policy.xml");

        // No service policy is given; the token service policy secures the request to the issuer,
        // and the echo endpoint is named as the scope the token applies to.
        return stsClient.requestSecurityToken(null, STS_EPR, stsPolicy , ESB_ECHO_ENDPOINT);

    }

    private static void storeToken(Token token, ConfigurationContext configurationContext) throws TrustException {

        TokenStorage store = TrustUtil.getTokenStore(configurationContext);
        store.add(token);
    }

    private static void callEcho(Token responseToken, ConfigurationContext configurationContext) throws Exception  {

        Policy servicePolicy = loadServicePolicy("resources/policies/service.policy.xml");

        ServiceClient client = new ServiceClient(configurationContext, null);
        Options options = new Options();
        options.setAction("urn:echoString");
        options.setTo(new EndpointReference(ESB_ECHO_ENDPOINT));
        options.setProperty("TransportURL", ESB_ECHO_ENDPOINT);
        // rampartPolicy carries the policy with its Rampart configuration attached, while
        // customIssuedToken passes only the token id, resolved against the context's token store.
        options.setProperty("rampartPolicy", servicePolicy);
        options.setProperty("customIssuedToken", responseToken.getId());

        client.setOptions(options);
        // Both modules must be present in the repo directory loaded in main, or engaging them
        // fails.
        client.engageModule("addressing");
        client.engageModule("rampart");

        OMElement response = client.sendReceive(getPayload("Hello world1"));

        System.out.println("Response  : " + response);
    }

    /**
     * These are JVM-wide JSSE properties, so they affect every later HTTPS connection in the
     * process, including the call to the token service.
     */
    private static void setTrustStoreParameters() {
        System.setProperty("javax.net.ssl.trustStore", "resources/keys/wso2carbon.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "wso2carbon");
    }

    static Policy loadSTSPolicy(String xmlPath) throws Exception {
        StAXOMBuilder builder = new StAXOMBuilder(xmlPath);
        return PolicyEngine.getPolicy(builder.getDocumentElement());
    }

    static Policy loadServicePolicy(String xmlPath) throws Exception {

        StAXOMBuilder builder = new StAXOMBuilder(xmlPath);
        Policy policy = PolicyEngine.getPolicy(builder.getDocumentElement());
        // Rampart settings are added to the parsed policy as an extra assertion; the callback
        // class PWCBHandler supplies key passwords when signing or decrypting.
        RampartConfig rampartConfig = new RampartConfig();
        rampartConfig.setUser("wso2carbon");
        rampartConfig.setEncryptionUser("wso2carbon");
        rampartConfig.setPwCbClass(PWCBHandler.class.getName());

        // One Properties object feeds both crypto configs, so signing and encryption read the same
        // JKS keystore.
        Properties merlinProperties = new Properties();
        merlinProperties.put("org.apache.ws.security.crypto.merlin.keystore.type", "JKS");
        merlinProperties.put("org.apache.ws.security.crypto.merlin.file", "resources/keys/wso2carbon.jks");
        merlinProperties.put("org.apache.ws.security.crypto.merlin.keystore.password", "wso2carbon");

        CryptoConfig signatureCrypto = new CryptoConfig();
        signatureCrypto.setProvider("org.apache.ws.security.components.crypto.Merlin");
        signatureCrypto.setProp(merlinProperties);

        CryptoConfig encryptionCrypto = new CryptoConfig();
        encryptionCrypto.setProvider("org.apache.ws.security.components.crypto.Merlin");
        encryptionCrypto.setProp(merlinProperties);

        rampartConfig.setSigCryptoConfig(signatureCrypto);
        rampartConfig.setEncrCryptoConfig(encryptionCrypto);

        policy.addAssertion(rampartConfig);

        return policy;
    }

    private static OMElement getRSTTemplate() throws Exception {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement elem = factory.createOMElement(Constants.RST_TEMPLATE);
        // Asks for a SAML 1.0 assertion token with a symmetric proof key of 256 bits.
        TrustUtil.createTokenTypeElement(RahasConstants.VERSION_05_02, elem).setText("urn:oasis:names:tc:SAML:1.0:assertion");
        TrustUtil.createKeyTypeElement(RahasConstants.VERSION_05_02, elem, "/SymmetricKey");
        TrustUtil.createKeySizeElement(RahasConstants.VERSION_05_02, elem, 256);
        // Two ClaimType children request the given-name and mail claims under the claims dialect
        // passed here.
        OMElement claimsElement = TrustUtil.createClaims(RahasConstants.VERSION_05_02, elem, "http://wso2.org");
        addClaimType(claimsElement, "http://wso2.org/claims/givenname");
        addClaimType(claimsElement, "http://wso2.org/claims/mail");
        return elem;
    }

    private static void addClaimType(OMElement parent, String uri) {
        // Passing parent to the factory attaches the new wsid:ClaimType element to it; the Uri
        // attribute has no namespace.
        OMElement element = parent.getOMFactory().createOMElement(new QName("http://schemas.xmlsoap.org/ws/2005/05/identity", "ClaimType", "wsid"), parent);
        element.addAttribute(parent.getOMFactory().createOMAttribute("Uri", null, uri));
    }

    /**
     * Builds ns1:echoString wrapping an unqualified in element whose text is value.
     */
    private static OMElement getPayload(String value) {

        OMFactory omf = OMAbstractFactory.getOMFactory();
        OMNamespace omNs = omf.createOMNamespace("http://echo.services.core.carbon.wso2.org", "ns1");
        OMElement omEle = omf.createOMElement("echoString", omNs);
        OMElement inValue = omf.createOMElement("in", null);
        inValue.setText(value);
        omEle.addChild(inValue);
        return omEle;
    }

}
