/*
 * Wraps an endpoint address, a service QName and a port QName so test code can call a JAX-WS
 * service. The constructor derives the WSDL location once by appending ?wsdl to the address. Each
 * execute call builds a fresh Service from that WSDL and asks it for a port of the executor's
 * interface type. It then passes the port and input string to the executor and returns the
 * executor's result.
 */
package dk.ralvavex.testtools.testrequest;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * Brug {@link EndpointClientBuilder} via <code>EndpointServer.getClientBuilder()</code>
 * for at oprette denne class.
 */
public class EndpointClient<T> {
    private final URL endpointUrl;
    private final URL wsdlDocumentLocation;
    private final QName serviceQN;
    private final QName portQN;

    public EndpointClient(URL endpointUrl,
            QName serviceQN,
            QName portQN) throws MalformedURLException {
        this.endpointUrl = endpointUrl;
        this.wsdlDocumentLocation = new URL(endpointUrl.toString() + "?wsdl");
        this.serviceQN = serviceQN;
        this.portQN = portQN;
    }

    public <S> S execute(String input, Executor<S, T> executor) {
        Service service = Service.create(wsdlDocumentLocation, serviceQN);
        T port = service.getPort(executor.getServiceInterface());

        return executor.execute(port, input);
    }

    public URL getWsdlDocumentLocation() {
        return wsdlDocumentLocation;
    }

    public URL getEndpointAddress() {
        return endpointUrl;
    }

    public String getNamespaceURI() {
        // Uses the port's namespace only when serviceQN is null; if both are null this throws
        // NullPointerException.
        return serviceQN != null ? serviceQN.getNamespaceURI() : portQN.getNamespaceURI();
    }

    public String getServicePart() {
        return serviceQN != null ? serviceQN.getLocalPart() : null;
    }

    public String getPortName() {
        return portQN != null ? portQN.getLocalPart() : null;
    }

    public QName getServicePartQName() {
        return serviceQN;
    }

    public QName getPortNameQName() {
        return portQN;
    }

    interface Executor<S, T> {
        Class<T> getServiceInterface();
        S        execute(T     port, String input);
    }
}
