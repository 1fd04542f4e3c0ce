/*
 * Runs EchoClient's main against the stand-in servers and checks what it prints: the SAML 1.0 token
 * the token service issued to admin, then the echo service's answer to the secured request.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class EchoClientTest {

    @Test public void printsIssuedTokenThenEchoedText() throws Exception {
        Server server = StubServer.start();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            EchoClient.main(new String[0]);
        } finally {
            System.setOut(console);
            server.stop();
        }
        String output = printed.toString();
        assertTrue(output, output.matches("(?s)<saml1:Assertion .*<saml1:NameIdentifier [^>]*>admin</saml1:NameIdentifier>.*"
                + "\nResponse  : <[^>]*echoStringResponse .*>Hello world1<.*"));
    }
}
