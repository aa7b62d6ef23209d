// Stand-in for the dk.ralvavex.seal library, which can't be had here: keystores with the JDK's java.security.
package dk.ralvavex.seal.vault;

import dk.ralvavex.seal.pki.PKIException;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** The STS stand-in's vault (stubs/resources/sts), and the certificates it holds. */
public class CredentialVaultTestUtil {

    public static CredentialVault getCredentialVaultForSTS() {
        return new ClasspathCredentialVault(new Properties(), "sts/stsVault.jks", "Test1234");
    }

    /** The STS's certificate chain: its own certificate and the test CA's. */
    public static List<X509Certificate> getCertificateCacheForSTSFocesCredentialVault() {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            CredentialVault vault = getCredentialVaultForSTS();
            for (String alias : Collections.list(vault.getKeyStore().aliases())) {
                for (Certificate certificate : vault.getKeyStore().getCertificateChain(alias)) {
                    certificates.add((X509Certificate) certificate);
                }
            }
        } catch (KeyStoreException e) {
            throw new PKIException("The STS vault can't be read", e);
        }
        return certificates;
    }
}
