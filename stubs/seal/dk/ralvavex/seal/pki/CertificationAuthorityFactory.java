// Stand-in for the dk.ralvavex.seal library, which can't be had here: certificate checks with the JDK's java.security.
package dk.ralvavex.seal.pki;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

public class CertificationAuthorityFactory {

    /** The CA whose certificate in the cache has the common name caName. */
    public static CertificationAuthority create(Properties properties, String caName,
            NaiveCertificateStatusChecker statusChecker, List<X509Certificate> certificateCache) {
        for (X509Certificate certificate : certificateCache) {
            if (certificate.getBasicConstraints() >= 0
                    && caName.equals(new DistinguishedName(certificate.getSubjectDN().getName()).getCommonName())) {
                return new CertificationAuthority(certificate, statusChecker);
            }
        }
        throw new PKIException("No CA named " + caName + " in the certificate cache");
    }
}
