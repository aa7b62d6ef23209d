// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

/** type is the NameFormat of the id, e.g. medcom:cvrnumber. */
public class CareProvider {
    final String type;
    private final String id;
    final String orgName;

    public CareProvider(String type, String id, String orgName) {
        this.type = type;
        this.id = id;
        this.orgName = orgName;
    }

    public String getID() {
        return id;
    }
}
