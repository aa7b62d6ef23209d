// Stand-in for the dk.ralvavex.seal library, which can't be had here: certificate checks with the JDK's java.security.
package dk.ralvavex.seal.pki;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** A private key with the certificate that goes into the signatures it makes. */
public class SignatureProvider {
    private final PrivateKey privateKey;
    private final X509Certificate certificate;

    SignatureProvider(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
