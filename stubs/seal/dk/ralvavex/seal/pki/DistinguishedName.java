// Stand-in for the dk.ralvavex.seal library, which can't be had here: certificate checks with the JDK's java.security.
package dk.ralvavex.seal.pki;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/** A name as X509Certificate.getSubjectDN().getName() or getIssuerDN().getName() prints it. */
public class DistinguishedName {
    private final LdapName name;

    public DistinguishedName(String name) {
        try {
            this.name = new LdapName(name);
        } catch (InvalidNameException e) {
            throw new PKIException("Not a distinguished name: " + name, e);
        }
    }

    /** The SERIALNUMBER attribute, or null. */
    public String getSubjectSerialNumber() {
        return get("SERIALNUMBER");
    }

    String getCommonName() {
        return get("CN");
    }

    private String get(String type) {
        for (Rdn rdn : name.getRdns()) {
            if (rdn.getType().equalsIgnoreCase(type)) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }
}
