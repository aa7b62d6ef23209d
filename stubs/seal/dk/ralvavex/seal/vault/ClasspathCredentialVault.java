// Stand-in for the dk.ralvavex.seal library, which can't be had here: keystores with the JDK's java.security.
package dk.ralvavex.seal.vault;

import dk.ralvavex.seal.pki.PKIException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

/** A PKCS12 keystore (or JKS) read from the classpath; the key has the store's password. */
public class ClasspathCredentialVault implements CredentialVault {
    private final KeyStore keyStore;
    private final char[] password;

    public ClasspathCredentialVault(Properties properties, String resource, String password) {
        this.password = password.toCharArray();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new PKIException("No keystore on the classpath at " + resource);
            }
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, this.password);
        } catch (IOException | GeneralSecurityException e) {
            throw new PKIException("The keystore " + resource + " can't be read", e);
        }
    }

    @Override
    public KeyStore getKeyStore() {
        return keyStore;
    }

    @Override
    public char[] getPassword() {
        return password;
    }
}
