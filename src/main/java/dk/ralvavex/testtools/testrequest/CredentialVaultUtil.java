package dk.ralvavex.testtools.testrequest;

import dk.ralvavex.seal.SOSIFactory;
import dk.ralvavex.seal.vault.EmptyCredentialVault;

import java.util.Properties;

public class CredentialVaultUtil {

    /**
     * Skaber en SOSIFactory der læser beskeder med id kort signeret af test STS'en. Den holder
     * ingen nøgle; signaturen på hvert id kort valideres når det læses.
     */
    public static SOSIFactory createSOSIFactoryWithTestSTSFederation(Properties properties) {
        return new SOSIFactory(new EmptyCredentialVault(), properties);
    }
}
