// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

/** The elements to sign and the one to hold the signature, found by the idAttribute. */
public class SignatureConfiguration {
    final String[] referenceIds;
    final String signatureParentId;
    final String idAttribute;

    public SignatureConfiguration(String[] referenceIds, String signatureParentId, String idAttribute) {
        this.referenceIds = referenceIds;
        this.signatureParentId = signatureParentId;
        this.idAttribute = idAttribute;
    }
}
