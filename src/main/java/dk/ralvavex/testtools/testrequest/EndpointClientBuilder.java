/*
 * Collects a namespace and the service and port local names through chained setters. build then
 * combines them into two QNames that share the namespace and creates an EndpointClient for the
 * fixed address. The constructor is package-private, so instances come from
 * EndpointServer.getClientBuilder.
 */
package dk.ralvavex.testtools.testrequest;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

public class EndpointClientBuilder<T> {
    private final URL    endpointUrl;
    private       String namespaceURI;
    private       String servicePart;
    private       String portName;

    EndpointClientBuilder(URL endpointUrl) {
        this.endpointUrl  = endpointUrl;
    }

    public EndpointClientBuilder<T> setNamespaceURI(String namespaceURI) {
        this.namespaceURI  = namespaceURI;
        return this;
    }

    public EndpointClientBuilder<T> setServicePart(String servicePart) {
        this.servicePart  = servicePart;
        return this;
    }

    public EndpointClientBuilder<T> setPortName(String portName) {
        this.portName  = portName;
        return this;
    }

    public EndpointClient<T>  build() throws MalformedURLException {
        // QName turns a null namespace into the empty string but rejects a null local part, so
        // build throws unless both setServicePart and setPortName were called.
        QName serviceQN  = new QName(namespaceURI, servicePart);
        QName portQN     = new QName(namespaceURI, portName);

        return new EndpointClient<>(endpointUrl, serviceQN, portQN);
    }
}
