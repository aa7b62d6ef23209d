// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

/** The UserLog of an ID card. */
public class UserInfo {
    final String cpr;
    final String givenName;
    final String surName;
    final String email;
    final String role;
    final String occupation;
    final String authorizationCode;

    public UserInfo(String cpr, String givenName, String surName, String email, String role, String occupation,
            String authorizationCode) {
        this.cpr = cpr;
        this.givenName = givenName;
        this.surName = surName;
        this.email = email;
        this.role = role;
        this.occupation = occupation;
        this.authorizationCode = authorizationCode;
    }

    public String getCPR() {
        return cpr;
    }
}
