/*
 * Tests STSMessageGenerator and the signing helper without a running STS. A template signed with
 * the OCES2 VOCES keystore must read back with that keystore's certificate and must fail to read
 * once it is changed. setLevelType must leave its input untouched. execute against a closed port
 * must throw MessageGeneratorException.
 */
package dk.ralvavex.testtools.testrequest;

import dk.ralvavex.seal.SOSIFactory;
import dk.ralvavex.seal.vault.ClasspathCredentialVault;
import dk.ralvavex.seal.vault.CredentialVault;
import dk.ralvavex.seal.xml.XmlUtil;

import java.util.Properties;

import org.apache.xpath.XPathAPI;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class TestMessageGenerator {
    /**
     * Starts empty and is shared with smg, so setting a property in a test changes what smg sees.
     * JUnit 4 creates a new instance for each test, so such changes do not carry over to other
     * tests.
     */
    private final Properties properties = new Properties();
    private final STSMessageGenerator smg = new STSMessageGenerator(properties, STSMessageGenerator.VERSION.OCES2);

    @Test
    public void testSignedTemplateReadsBackWithItsSigner() throws Exception {
        Document d = smg.createSTSRequestTemplateDOM(STSMessageGenerator.VERSION.OCES2);
        CredentialVault vault = new ClasspathCredentialVault(properties, "jks/oces2/voces.jks", "Test1234");
        // The return value is not used; the test relies on d being signed in place.
        MessageGeneratorHelper.sign(d, vault);
        SOSIFactory factory = CredentialVaultUtil.createSOSIFactoryWithTestSTSFederation(properties);
        // The certificate that read-back reports as the signer must be the vault's
        // "sosi:alias_system" certificate.
        Assert.assertEquals(vault.getKeyStore().getCertificate("sosi:alias_system"),
                factory.deserializeRequest(XmlUtil.node2String(d)).getIDCard().getSignedByCertificate());

        // Changing the given name after signing makes the card no longer match its signature.
        smg.setSamlAttribute(d, "medcom:UserGivenName", "Rip");
        try {
            factory.deserializeRequest(XmlUtil.node2String(d));
            // Reached only if no exception was thrown. The empty catch is the passing path.
            Assert.fail();
        } catch (SecurityException e) {
        }
    }

    @Test
    public void testSetLevelTypeChangesAClone() throws Exception {
        // "12345678" is put into medcom:CareProviderID, as the last assertion shows. The template
        // itself is at level 4.
        Document template = smg.createSTSRequestTemplateDOM("12345678");
        Document system = smg.setLevelType(template, 3, "system");
        Document user = smg.setLevelType(template, 3, "user");
        Assert.assertEquals("3", XPathAPI.eval(system, "//saml:Attribute[@Name='sosi:AuthenticationLevel']").str());
        Assert.assertEquals("system", XPathAPI.eval(system, "//saml:Attribute[@Name='sosi:IDCardType']").str());
        // A system card has no UserLog statement, while the user copy keeps one.
        Assert.assertNull(XPathAPI.selectSingleNode(system, "//saml:AttributeStatement[@id='UserLog']"));
        Assert.assertNotNull(XPathAPI.selectSingleNode(user, "//saml:AttributeStatement[@id='UserLog']"));
        // The template still shows level 4 after both calls, which shows that setLevelType changed
        // copies and not its argument.
        Assert.assertEquals("4", XPathAPI.eval(template, "//saml:Attribute[@Name='sosi:AuthenticationLevel']").str());
        Assert.assertEquals("12345678", XPathAPI.eval(template, "//saml:Attribute[@Name='medcom:CareProviderID']").str());
    }

    @Test(expected = MessageGeneratorException.class)
    public void testExecuteWithoutSTS() {
        // Port 1 is expected to refuse the connection. The resulting IOException comes back
        // wrapped.
        properties.setProperty("sositest:stsurl", "http://localhost:1/sts");
        smg.execute(smg.createSTSRequestTemplateDOM("12345678"));
    }
}
