// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

/** The SystemLog of an ID card. */
public class SystemInfo {
    private final CareProvider careProvider;
    final String itSystemName;

    public SystemInfo(CareProvider careProvider, String itSystemName) {
        this.careProvider = careProvider;
        this.itSystemName = itSystemName;
    }

    public CareProvider getCareProvider() {
        return careProvider;
    }
}
