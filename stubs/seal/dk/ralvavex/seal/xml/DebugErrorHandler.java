// Stand-in for the dk.ralvavex.seal library, which can't be had here: XML with the JDK.
package dk.ralvavex.seal.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/** Errors stop the parse; warnings are printed when debug is on. */
public class DebugErrorHandler implements ErrorHandler {
    private final boolean debug;

    public DebugErrorHandler(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void warning(SAXParseException e) {
        if (debug) {
            System.err.println("XML warning: " + e.getMessage());
        }
    }

    @Override
    public void error(SAXParseException e) throws SAXParseException {
        throw e;
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXParseException {
        throw e;
    }
}
