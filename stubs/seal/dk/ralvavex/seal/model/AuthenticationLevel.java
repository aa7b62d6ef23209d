// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

/** Any level that a card holds; 3 and 4 are the ones that callers name. */
public class AuthenticationLevel {
    public static final AuthenticationLevel VOCES_TRUSTED_SYSTEM = new AuthenticationLevel(3);
    public static final AuthenticationLevel MOCES_TRUSTED_USER = new AuthenticationLevel(4);

    private final int level;

    public AuthenticationLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
