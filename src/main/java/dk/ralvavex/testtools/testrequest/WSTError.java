/*
 * Holds a SOAP fault's code, string and actor as three unchangeable strings. Whatever the caller
 * passes, including null, is returned as it is.
 */
package dk.ralvavex.testtools.testrequest;

/**
 * Fejlinformationen fra et SOAP fault i et STS svar.
 */
public class WSTError {
    private final String faultCode;
    private final String faultString;
    private final String faultActor;

    public WSTError(String faultCode, String faultString, String faultActor) {
        this.faultCode   = faultCode;
        this.faultString = faultString;
        this.faultActor  = faultActor;
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public String getFaultActor() {
        return faultActor;
    }
}
