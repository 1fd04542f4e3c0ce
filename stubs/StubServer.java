/*
 * Stand-in for the two servers EchoClient calls, which are other programs: the token service and
 * the echo proxy, served by Jetty through one Axis2 configuration and so one token store. Rahas
 * issues the SAML tokens and Rampart secures the messages with the client's policies and keystore;
 * three faults of these library versions are mended where marked. Serves until stopped.
 */
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.*;
import org.apache.axis2.description.*;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.MessageReceiver;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;
import org.apache.axis2.transport.http.AxisServlet;
import org.apache.axis2.transport.http.AxisServletListener;
import org.apache.neethi.Policy;
import org.apache.rahas.*;
import org.apache.rahas.impl.SAMLTokenIssuer;
import org.apache.ws.security.*;
import org.apache.ws.security.handler.WSHandlerConstants;
import org.apache.ws.security.handler.WSHandlerResult;
import org.apache.ws.security.saml.ext.AssertionWrapper;
import org.apache.ws.security.util.Base64;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Builds both services in one Axis2 context read from the repo folder: each gets one in-out
 * operation mapped to its action, its policy attached and Rampart engaged, and the token service
 * also gets the issuer settings. Jetty then serves that context through AxisServlet under
 * /services/ on plain HTTP at port 8285 and on TLS at 9443 with the same keystore. start returns
 * the running server for the caller to stop, while main waits on it.
 */
public class StubServer {

    static final String KEYSTORE = "resources/keys/wso2carbon.jks";

    public static void main(String[] args) throws Exception {
        start().join();
    }

    static Server start() throws Exception {
        // Fault 3: WSS4J puts BouncyCastle first, and Java 17's TLS then fails every later handshake.
        WSSConfig.init();
        Provider bouncyCastle = Security.getProvider("BC");
        Security.removeProvider("BC");
        Security.addProvider(bouncyCastle);
        RampartSAMLBootstrap.bootstrap();

        ConfigurationContext context = ConfigurationContextFactory.createConfigurationContextFromFileSystem("repo", null);
        AxisConfiguration axisConfig = context.getAxisConfiguration();
        for (String scheme : new String[] {"http", "https"}) {
            TransportInDescription transport = new TransportInDescription(scheme);
            transport.setReceiver(new AxisServletListener());
            axisConfig.addTransportIn(transport);
        }
        axisConfig.engageModule("addressing");
        AxisService sts = addService(axisConfig, "wso2carbon-sts", "issue", new STSMessageReceiver(),
                EchoClient.loadSTSPolicy("resources/policies/sts.policy.xml"),
                "http://schemas.xmlsoap.org/ws/2005/02/trust/RST/SCT");
        sts.addParameter(issuerParameter());
        addService(axisConfig, "EchoProxy", "echoString", new EchoReceiver(),
                EchoClient.loadServicePolicy("resources/policies/service.policy.xml"), "urn:echoString");

        Server server = new Server(8285);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(KEYSTORE);
        ssl.setKeyStorePassword("wso2carbon");
        HttpConfiguration secure = new HttpConfiguration();
        secure.addCustomizer(new SecureRequestCustomizer());
        ServerConnector https = new ServerConnector(server, ssl, new HttpConnectionFactory(secure));
        https.setPort(9443);
        server.addConnector(https);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setAttribute(AxisServlet.CONFIGURATION_CONTEXT, context);
        handler.addServlet(AxisServlet.class, "/services/*");
        server.setHandler(handler);
        server.start();
        return server;
    }

    private static AxisService addService(AxisConfiguration axisConfig, String name, String operationName,
            MessageReceiver receiver, Policy policy, String action) throws AxisFault {
        AxisService service = new AxisService(name);
        AxisOperation operation = new InOutAxisOperation(new QName(operationName));
        operation.setMessageReceiver(receiver);
        service.addOperation(operation);
        service.mapActionToOperation(action, operation);
        service.getPolicySubject().attachPolicy(policy);
        axisConfig.addService(service);
        service.engageModule(axisConfig.getModule("rampart"));
        return service;
    }

    /**
     * The token service's settings: Issuer signs SAML 1.0 tokens with the keystore's key, and
     * encrypts their proof key for the echo service's certificate, the same key.
     */
    private static Parameter issuerParameter() throws Exception {
        String merlin = "org.apache.ws.security.crypto.merlin.";
        OMElement element = AXIOMUtil.stringToOM("<parameter><token-dispatcher-configuration>"
                + "<issuer class=\"StubServer$Issuer\" default=\"true\"><configuration type=\"element\"><saml-issuer-config>"
                + "<issuerName>StubServer</issuerName><issuerKeyAlias>wso2carbon</issuerKeyAlias>"
                + "<issuerKeyPassword>wso2carbon</issuerKeyPassword><cryptoProperties>"
                + "<crypto provider=\"org.apache.ws.security.components.crypto.Merlin\">"
                + "<property name=\"" + merlin + "keystore.type\">JKS</property>"
                + "<property name=\"" + merlin + "file\">" + KEYSTORE + "</property>"
                + "<property name=\"" + merlin + "keystore.password\">wso2carbon</property></crypto></cryptoProperties>"
                + "<keySize>256</keySize>"
                + "<proofKeyType>BinarySecret</proofKeyType>"
                + "<trusted-services><service alias=\"wso2carbon\">*</service></trusted-services>"
                + "</saml-issuer-config></configuration></issuer></token-dispatcher-configuration></parameter>");
        Parameter parameter = new Parameter(TokenRequestDispatcherConfig.CONFIG_PARAM_KEY, element);
        parameter.setParameterElement(element);
        return parameter;
    }

    /**
     * Fault 1: without client entropy SAMLTokenIssuer answers with a fresh random proof key, not the
     * one it encrypted into the assertion, which WSS4J cuts to 16 bytes; both are set to that key.
     */
    public static class Issuer extends SAMLTokenIssuer {

        @Override public SOAPEnvelope issue(RahasData data) throws TrustException {
            SOAPEnvelope envelope = super.issue(data);
            byte[] key = Arrays.copyOf(data.getEphmeralKey(), 16);
            for (Iterator<?> nodes = envelope.getBody().getDescendants(false); nodes.hasNext();) {
                Object node = nodes.next();
                if (node instanceof OMElement) {
                    OMElement element = (OMElement) node;
                    String id = element.getAttributeValue(new QName("AssertionID"));
                    if (id != null) {
                        TrustUtil.getTokenStore(data.getInMessageContext()).getToken(id).setSecret(key);
                    } else if ("BinarySecret".equals(element.getLocalName())) {
                        element.setText(Base64.encode(key));
                    }
                }
            }
            return envelope;
        }
    }

    /**
     * Answers echoString with echoStringResponse holding the text it was sent.
     */
    private static class EchoReceiver extends AbstractInOutMessageReceiver {

        @SuppressWarnings("unchecked")
        @Override public void invokeBusinessLogic(MessageContext in, MessageContext out) throws AxisFault {
            // Fault 2: Rampart finds the token to answer with only among unsigned OpenSAML results,
            // while WSS4J reports the signed assertion as signed and wrapped.
            for (WSHandlerResult result : (List<WSHandlerResult>) in.getProperty(WSHandlerConstants.RECV_RESULTS)) {
                for (WSSecurityEngineResult engineResult : result.getResults()) {
                    Object assertion = engineResult.get(WSSecurityEngineResult.TAG_SAML_ASSERTION);
                    if (assertion instanceof AssertionWrapper) {
                        engineResult.put(WSSecurityEngineResult.TAG_ACTION, WSConstants.ST_UNSIGNED);
                        engineResult.put(WSSecurityEngineResult.TAG_SAML_ASSERTION, ((AssertionWrapper) assertion).getSaml1());
                    }
                }
            }
            OMElement request = in.getEnvelope().getBody().getFirstElement();
            SOAPFactory factory = getSOAPFactory(in);
            OMElement response = factory.createOMElement("echoStringResponse", request.getNamespace());
            factory.createOMElement("return", null, response).setText(request.getFirstElement().getText());
            SOAPEnvelope envelope = factory.getDefaultEnvelope();
            envelope.getBody().addChild(response);
            out.setEnvelope(envelope);
        }
    }
}
