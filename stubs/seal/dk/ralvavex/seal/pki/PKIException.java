// Stand-in for the dk.ralvavex.seal library, which can't be had here: certificate checks with the JDK's java.security.
package dk.ralvavex.seal.pki;

/** Unchecked: a certificate that is not trusted, or a key or certificate that can't be read. */
public class PKIException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
