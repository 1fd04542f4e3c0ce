/*
 * Checks PWCBHandler's rule: admin gets its own password, any other identifier the keystore's.
 */
import static org.junit.Assert.assertEquals;

import javax.security.auth.callback.Callback;

import org.apache.ws.security.WSPasswordCallback;
import org.junit.Test;

public class PWCBHandlerTest {

    /**
     * Each check reads back the password the handler set, so a password left unset shows up as a
     * null actual value.
     */
    @Test public void adminHasOwnPasswordOthersTheKeystores() throws Exception {
        assertEquals("admin", passwordFor("admin"));
        assertEquals("wso2carbon", passwordFor("wso2carbon"));
    }

    /**
     * Wraps one USERNAME_TOKEN callback in an array, lets a fresh handler fill it and returns its
     * password.
     */
    private static String passwordFor(String identifier) throws Exception {
        WSPasswordCallback cb = new WSPasswordCallback(identifier, WSPasswordCallback.USERNAME_TOKEN);
        new PWCBHandler().handle(new Callback[] {cb});
        return cb.getPassword();
    }
}
