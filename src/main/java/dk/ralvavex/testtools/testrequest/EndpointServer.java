/*
 * Publishes an implementation object as a JAX-WS endpoint at a given address. It keeps that
 * address so getClientBuilder can hand test code a builder for a client aimed at the same
 * endpoint. Being AutoCloseable, it fits try-with-resources, where close stops the endpoint.
 */
package dk.ralvavex.testtools.testrequest;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.ws.Binding;
import javax.xml.ws.Endpoint;

public class EndpointServer<T> implements AutoCloseable {
    private final URL      endpointUrl;
    private       Endpoint endpoint;

    private EndpointServer(URL endpointUrl, Endpoint endpoint) {
        this.endpointUrl = endpointUrl;
        this.endpoint    = endpoint;
    }

    public static <T> EndpointServer<T> start(String endpointAddress, T impl) throws MalformedURLException {
        return start(new URL(endpointAddress), impl);
    }

    public static <T> EndpointServer<T> start(URL endpointUrl, T impl) {
        Endpoint endpoint = Endpoint.publish(endpointUrl.toString(), impl);
        return new EndpointServer<>(endpointUrl, endpoint);
    }

    @Override
    public void close() {
        endpoint.stop();
        // After this, a second close or any call to isPublished or getBinding throws
        // NullPointerException.
        endpoint = null;
    }

    public boolean isPublished() {
        return endpoint.isPublished();
    }

    public Binding getBinding() {
        return endpoint.getBinding();
    }

    public EndpointClientBuilder<T> getClientBuilder() {
        return new EndpointClientBuilder<>(endpointUrl);
    }
}
