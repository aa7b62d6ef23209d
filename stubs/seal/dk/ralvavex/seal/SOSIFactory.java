// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal;

import dk.ralvavex.seal.model.IDCard;
import dk.ralvavex.seal.model.Message;
import dk.ralvavex.seal.model.Request;
import dk.ralvavex.seal.model.SecurityTokenRequest;
import dk.ralvavex.seal.model.SecurityTokenResponse;
import dk.ralvavex.seal.vault.CredentialVault;
import dk.ralvavex.seal.xml.XmlUtil;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes messages whose ID cards are signed with the vault's key on serialization (unsigned for an
 * EmptyCredentialVault), and reads messages back, validating the signature of their ID card.
 */
public class SOSIFactory {
    private final CredentialVault vault;
    private final Properties properties;

    public SOSIFactory(CredentialVault vault, Properties properties) {
        this.vault = vault;
        this.properties = properties;
    }

    public SecurityTokenRequest createNewSecurityTokenRequest() {
        return new SecurityTokenRequest(vault, XmlUtil.createGUID());
    }

    /** The DGWS version is carried by the ID card that the response gets. */
    public SecurityTokenResponse createNewSecurityTokenResponse(String dgwsVersion, String inResponseToId) {
        return new SecurityTokenResponse(vault, XmlUtil.createGUID(), inResponseToId);
    }

    public String getDGWSVersion() {
        return properties.getProperty("sosi:dgws.version", "1.0.1");
    }

    public String getIssuer() {
        return properties.getProperty("sosi:issuer", "SOSITEST");
    }

    /**
     * Reads the first ID card of any DGWS request. Throws IllegalArgumentException when the card
     * can't be read as one of this factory's DGWS version, SecurityException when its signature
     * is invalid.
     */
    public Request deserializeRequest(String xml) {
        Document doc = XmlUtil.parse(xml);
        Node card = doc.getElementsByTagNameNS(Message.SAML, "Assertion").item(0);
        if (card == null) {
            throw new IllegalArgumentException("The request holds no ID card");
        }
        SecurityTokenRequest request = new SecurityTokenRequest(vault, text(doc, "MessageID"));
        request.setIDCard(IDCard.parse((Element) card, getDGWSVersion()));
        return request;
    }

    /** Also reads a fault answer, which has no ID card. */
    public SecurityTokenResponse deserializeSecurityTokenResponse(String xml) {
        Document doc = XmlUtil.parse(xml);
        SecurityTokenResponse response = new SecurityTokenResponse(vault, text(doc, "MessageID"), text(doc, "RelatesTo"));
        Node card = doc.getElementsByTagNameNS(Message.SAML, "Assertion").item(0);
        if (card != null) {
            response.setIDCard(IDCard.parse((Element) card, getDGWSVersion()));
        }
        return response;
    }

    private static String text(Document doc, String wsaName) {
        Node node = doc.getElementsByTagNameNS(Message.WSA, wsaName).item(0);
        return node == null ? null : node.getTextContent().trim();
    }
}
