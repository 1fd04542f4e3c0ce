/*
 * Answers WS-Security password callbacks for the Rampart configuration: only the first callback is
 * read, the identifier admin gets its own password, and every other identifier gets the keystore
 * password.
 */
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

public class PWCBHandler implements CallbackHandler {

    @Override public void handle (Callback[] callbacks) throws UnsupportedCallbackException {

        WSPasswordCallback cb = (WSPasswordCallback) callbacks[0];

        if ("admin".equals(cb.getIdentifier())) {
            cb.setPassword("admin");
        } else { //password for wso2carbon.jks
            cb.setPassword("wso2carbon");
        }

    }
}
