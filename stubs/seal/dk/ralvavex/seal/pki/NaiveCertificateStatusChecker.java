// Stand-in for the dk.ralvavex.seal library, which can't be had here: certificate checks with the JDK's java.security.
package dk.ralvavex.seal.pki;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Properties;

/** Revocation from the CRL file on the classpath that property sosi:crl names. */
public class NaiveCertificateStatusChecker {
    public static final String CRL_PROPERTY = "sosi:crl";

    private final X509CRL crl;

    public NaiveCertificateStatusChecker(Properties properties) {
        String resource = properties.getProperty(CRL_PROPERTY);
        try (InputStream in = resource == null ? null
                : Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new PKIException("No CRL found at " + CRL_PROPERTY + "=" + resource);
            }
            crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        } catch (IOException | GeneralSecurityException e) {
            throw new PKIException("The CRL can't be read", e);
        }
    }

    boolean isRevoked(X509Certificate certificate) {
        return crl.isRevoked(certificate);
    }
}
