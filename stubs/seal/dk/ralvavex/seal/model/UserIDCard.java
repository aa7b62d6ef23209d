// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

import java.util.Date;

import org.w3c.dom.Element;

/** A card of type "user". */
public class UserIDCard extends IDCard {

    /**
     * domElement, certHash, alternativeIdentifier, username and password are taken for the
     * callers' signature; this stand-in makes new, unsigned cards and does not use them.
     */
    public UserIDCard(String version, Element domElement, String idCardID, AuthenticationLevel authenticationLevel,
            String certHash, String issuer, SystemInfo systemInfo, UserInfo userInfo, Date createdDate, Date expiryDate,
            String alternativeIdentifier, String username, String password) {
        super(version, "user", idCardID, authenticationLevel, issuer, systemInfo, userInfo, createdDate, expiryDate, null);
    }
}
