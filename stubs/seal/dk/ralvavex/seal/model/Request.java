// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

import dk.ralvavex.seal.vault.CredentialVault;

public abstract class Request extends Message {

    protected Request(CredentialVault vault, String messageID) {
        super(vault, messageID);
    }

    public IDCard getIDCard() {
        return idCard;
    }
}
