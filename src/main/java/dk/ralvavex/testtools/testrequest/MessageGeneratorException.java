/*
 * Unchecked exception that the message generator helpers throw, keeping a message and the
 * underlying cause.
 */
package dk.ralvavex.testtools.testrequest;

public class MessageGeneratorException extends RuntimeException {
    private static final long serialVersionUID = -1559508722551797511L;

    public MessageGeneratorException(String msg, Exception e) {
        super(msg, e);
    }
}
