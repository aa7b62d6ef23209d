// Stand-in for the dk.ralvavex.seal library, which can't be had here: keystores with the JDK's java.security.
package dk.ralvavex.seal.vault;

import java.security.KeyStore;

/** A keystore whose key, if any, is under alias sosi:alias_system. */
public interface CredentialVault {
    String ALIAS_SYSTEM = "sosi:alias_system";

    KeyStore getKeyStore();

    char[] getPassword();
}
