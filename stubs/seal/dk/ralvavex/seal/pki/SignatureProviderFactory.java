// Stand-in for the dk.ralvavex.seal library, which can't be had here: certificate checks with the JDK's java.security.
package dk.ralvavex.seal.pki;

import dk.ralvavex.seal.vault.CredentialVault;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SignatureProviderFactory {

    /** The vault's key and certificate under alias sosi:alias_system. */
    public static SignatureProvider fromCredentialVault(CredentialVault vault) {
        try {
            KeyStore keyStore = vault.getKeyStore();
            PrivateKey key = (PrivateKey) keyStore.getKey(CredentialVault.ALIAS_SYSTEM, vault.getPassword());
            if (key == null) {
                throw new PKIException("The vault holds no key under " + CredentialVault.ALIAS_SYSTEM);
            }
            return new SignatureProvider(key, (X509Certificate) keyStore.getCertificate(CredentialVault.ALIAS_SYSTEM));
        } catch (GeneralSecurityException e) {
            throw new PKIException("The vault's key can't be read", e);
        }
    }
}
