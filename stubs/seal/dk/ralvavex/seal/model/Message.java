// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

import dk.ralvavex.seal.pki.SignatureProviderFactory;
import dk.ralvavex.seal.vault.CredentialVault;
import dk.ralvavex.seal.vault.EmptyCredentialVault;
import dk.ralvavex.seal.xml.XmlUtil;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SOAP 1.1 message whose Envelope declares every DGWS prefix, so prefixed XPaths work on it.
 */
public abstract class Message {
    public static final String SOAP   = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SAML   = "urn:oasis:names:tc:SAML:2.0:assertion";
    public static final String SOSI   = "http://www.sosi.dk/sosi/2006/04/sosi-1.0.xsd";
    public static final String MEDCOM = "http://www.medcom.dk/dgws/2006/04/dgws-1.0.xsd";
    public static final String DS     = "http://www.w3.org/2000/09/xmldsig#";
    public static final String WSSE   = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String WSU    = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String WST    = "http://schemas.xmlsoap.org/ws/2005/02/trust";
    public static final String WSA    = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String[][] PREFIXES = { { "soapenv", SOAP }, { "saml", SAML }, { "sosi", SOSI },
            { "medcom", MEDCOM }, { "ds", DS }, { "wsse", WSSE }, { "wsu", WSU }, { "wst", WST }, { "wsa", WSA } };

    private final CredentialVault vault;
    private final String messageID;
    protected IDCard idCard;

    protected Message(CredentialVault vault, String messageID) {
        this.vault = vault;
        this.messageID = messageID;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setIDCard(IDCard idCard) {
        this.idCard = idCard;
    }

    /** The ID card is signed with the vault's key, unless the vault is empty. */
    public Document serialize2DOMDocument() {
        Document doc = XmlUtil.newDocument();
        Element envelope = doc.createElementNS(SOAP, "soapenv:Envelope");
        for (String[] prefix : PREFIXES) {
            envelope.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix[0], prefix[1]);
        }
        doc.appendChild(envelope);
        Element header = add(envelope, SOAP, "soapenv:Header", null);
        add(header, WSA, "wsa:MessageID", messageID);
        addContent(header, add(envelope, SOAP, "soapenv:Body", null));
        if (idCard != null && !(vault instanceof EmptyCredentialVault)) {
            SignatureUtil.sign(SignatureProviderFactory.fromCredentialVault(vault), doc,
                    new SignatureConfiguration(new String[] { IDCard.ID }, IDCard.ID, "id"));
        }
        return doc;
    }

    protected abstract void addContent(Element header, Element body);

    static Element add(Element parent, String namespace, String name, String text) {
        Element element = parent.getOwnerDocument().createElementNS(namespace, name);
        if (text != null) {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }
}
