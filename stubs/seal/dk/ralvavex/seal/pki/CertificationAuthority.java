// Stand-in for the dk.ralvavex.seal library, which can't be had here: certificate checks with the JDK's java.security.
package dk.ralvavex.seal.pki;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/** A CA that trusts the certificates it issued, while they are in their validity and not revoked. */
public class CertificationAuthority {
    private final X509Certificate root;
    private final NaiveCertificateStatusChecker statusChecker;

    CertificationAuthority(X509Certificate root, NaiveCertificateStatusChecker statusChecker) {
        this.root = root;
        this.statusChecker = statusChecker;
    }

    /** True, or throws PKIException. */
    public boolean isValid(X509Certificate certificate) {
        if (!certificate.getIssuerX500Principal().equals(root.getSubjectX500Principal())) {
            throw new PKIException("Untrusted issuer: " + certificate.getIssuerX500Principal());
        }
        try {
            certificate.verify(root.getPublicKey());
            certificate.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw new PKIException("The certificate is outside its validity", e);
        } catch (GeneralSecurityException e) {
            throw new PKIException("The certificate is not signed by " + root.getSubjectX500Principal(), e);
        }
        if (statusChecker.isRevoked(certificate)) {
            throw new PKIException("The certificate is revoked");
        }
        return true;
    }
}
