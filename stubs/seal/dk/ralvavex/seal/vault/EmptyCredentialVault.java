// Stand-in for the dk.ralvavex.seal library, which can't be had here: keystores with the JDK's java.security.
package dk.ralvavex.seal.vault;

import dk.ralvavex.seal.pki.PKIException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/** No key: messages made with it carry unsigned ID cards. */
public class EmptyCredentialVault implements CredentialVault {
    private final KeyStore keyStore;

    public EmptyCredentialVault() {
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
        } catch (IOException | GeneralSecurityException e) {
            throw new PKIException("An empty keystore can't be made", e);
        }
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public char[] getPassword() {
        return null;
    }
}
