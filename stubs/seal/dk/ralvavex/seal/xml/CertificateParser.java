// Stand-in for the dk.ralvavex.seal library, which can't be had here: XML with the JDK.
package dk.ralvavex.seal.xml;

import dk.ralvavex.seal.pki.PKIException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateParser {

    /** A DER (or PEM) X.509 certificate. */
    public static X509Certificate asCertificate(byte[] bytes) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException e) {
            throw new PKIException("Not a certificate", e);
        }
    }
}
