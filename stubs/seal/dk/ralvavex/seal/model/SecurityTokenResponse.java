// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

import dk.ralvavex.seal.vault.CredentialVault;

import org.w3c.dom.Element;

/** The ID card in wst:RequestSecurityTokenResponse, or a SOAP 1.1 fault. */
public class SecurityTokenResponse extends Message {
    private final String inResponseToID;
    private String[] fault;

    public SecurityTokenResponse(CredentialVault vault, String messageID, String inResponseToID) {
        super(vault, messageID);
        this.inResponseToID = inResponseToID;
    }

    public void setFault(String faultCode, String faultString, String faultActor) {
        fault = new String[] { faultCode, faultString, faultActor };
    }

    public boolean isFault() {
        return fault != null;
    }

    @Override
    protected void addContent(Element header, Element body) {
        if (inResponseToID != null) {
            add(header, WSA, "wsa:RelatesTo", inResponseToID);
        }
        if (fault != null) {
            Element element = add(body, SOAP, "soapenv:Fault", null);
            add(element, null, "faultcode", fault[0]);
            add(element, null, "faultstring", fault[1]);
            add(element, null, "faultactor", fault[2]);
        } else {
            Element token = add(body, WST, "wst:RequestSecurityTokenResponse", null);
            if (idCard != null) {
                idCard.appendTo(token);
            }
        }
    }
}
