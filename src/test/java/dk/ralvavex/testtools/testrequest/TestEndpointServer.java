/*
 * Publishes a small JAX-WS echo service on a free local port through EndpointServer. It then
 * builds a client with the namespace, service and port names from EchoImpl's annotation, and
 * checks that one call returns "echo: " followed by the input.
 */
package dk.ralvavex.testtools.testrequest;

import java.net.ServerSocket;

import javax.jws.WebService;

import org.junit.Assert;
import org.junit.Test;

public class TestEndpointServer {

    @WebService(name = "Echo", targetNamespace = "urn:echo")
    public interface Echo {
        String echo(String text);
    }

    @WebService(endpointInterface = "dk.ralvavex.testtools.testrequest.TestEndpointServer$Echo",
            targetNamespace = "urn:echo", serviceName = "EchoService", portName = "EchoPort")
    public static class EchoImpl implements Echo {
        @Override
        public String echo(String text) {
            return "echo: " + text;
        }
    }

    @Test
    public void testClientCallsPublishedEndpoint() throws Exception {
        int port;
        // Binding to port 0 lets the operating system pick a free port. The socket is closed right
        // away, so only the port number is kept for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Try-with-resources closes the server even when the assertion fails.
        try (EndpointServer<Echo> server = EndpointServer.start("http://localhost:" + port + "/echo", new EchoImpl())) {
            // These three values repeat targetNamespace, serviceName and portName from EchoImpl's
            // @WebService annotation.
            EndpointClient<Echo> client = server.getClientBuilder().setNamespaceURI("urn:echo")
                    .setServicePart("EchoService").setPortName("EchoPort").build();
            // The executor names the interface to call and makes the call on the echo it is given.
            // "hej" should come back as "echo: hej".
            String answer = client.execute("hej", new EndpointClient.Executor<String, Echo>() {
                @Override
                public Class<Echo> getServiceInterface() {
                    return Echo.class;
                }

                @Override
                public String execute(Echo echo, String input) {
                    return echo.echo(input);
                }
            });
            Assert.assertEquals("echo: hej", answer);
        }
    }
}
