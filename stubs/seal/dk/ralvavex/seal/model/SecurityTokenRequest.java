// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

import dk.ralvavex.seal.vault.CredentialVault;
import dk.ralvavex.seal.xml.XmlUtil;

import java.util.Date;

import org.w3c.dom.Element;

/** wsse:Security with the creation time in the header, the ID card in wst:RequestSecurityToken. */
public class SecurityTokenRequest extends Request {

    public SecurityTokenRequest(CredentialVault vault, String messageID) {
        super(vault, messageID);
    }

    @Override
    protected void addContent(Element header, Element body) {
        Element timestamp = add(add(header, WSSE, "wsse:Security", null), WSU, "wsu:Timestamp", null);
        add(timestamp, WSU, "wsu:Created", XmlUtil.formatDateTime(new Date()));
        Element token = add(body, WST, "wst:RequestSecurityToken", null);
        if (idCard != null) {
            idCard.appendTo(token);
        }
    }
}
