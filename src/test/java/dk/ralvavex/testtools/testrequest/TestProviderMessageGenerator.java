/*
 * Runs ProviderMessageGenerator's jobs on a fresh copy of the level-4 provider request. Each test
 * checks the header security level, the card's level and type, and the card's signer, which is
 * found by reading the card back through a factory with no key. The properties and the generator
 * are built once for the class. pr is reloaded before each test, and again by the explicit setUp()
 * calls between cases inside one test, because every job changes pr.
 */
package dk.ralvavex.testtools.testrequest;

import dk.ralvavex.seal.model.SignatureUtil;
import dk.ralvavex.seal.xml.XmlUtil;

import java.io.File;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Properties;

import org.apache.xpath.XPathAPI;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Each job fills the shipped provider request; the cards that the STS issues come from the STS
 * that sositest:stsurl names.
 */
public class TestProviderMessageGenerator {
    private static final String TEMPLATE = "requests/lvl4providerrequest.xml";
    private static Properties properties;
    private static ProviderMessageGenerator pmg;
    private Document pr;

    @BeforeClass
    public static void setUpGenerator() {
        // System properties are added on top of the crypto setup, so a value such as
        // -Dsositest:stsurl=... reaches the generator. Where keys clash, the system property wins.
        properties = SignatureUtil.setupCryptoProviderForJVM();
        properties.putAll(System.getProperties());
        pmg = new ProviderMessageGenerator(properties);
    }

    @Before
    public void setUp() {
        pr = MessageGeneratorHelper.getAdjustedDocument(TEMPLATE);
    }

    @Test
    public void testValidIdCards() throws Exception {
        pmg.generateLvl1SystemValidIdCard(pr);
        // The expected signer is null, so the level-1 system card must be unsigned. The next line
        // also checks that it has no UserLog statement.
        assertCard("1", "1", "system", null);
        Assert.assertEquals(0, XPathAPI.selectNodeList(pr, "//saml:AttributeStatement[@id='UserLog']").getLength());

        setUp();
        pmg.generateLvl3SystemValidIdCard(pr);
        // The expected subject prefix ends with a comma, so a subject with a longer common name
        // that starts the same way does not match.
        assertCard("3", "3", "system", "CN=SOSI Test STS,");

        setUp();
        pmg.generateLvl3UserValidIdCard(pr);
        assertCard("3", "3", "user", "CN=SOSI Test STS,");

        setUp();
        pmg.generateLvl4UserValidIdCard(pr);
        assertCard("4", "4", "user", "CN=SOSI Test STS,");
    }

    @Test
    public void testExpiredIdCard() throws Exception {
        pmg.generateIDCardExpired(pr);
        // The expired card is signed by a service consumer certificate, not by the STS.
        assertCard("3", "3", "user", "CN=NSP Test Service Consumer,");
        String notOnOrAfter = XPathAPI.eval(pr, "//saml:Conditions/@NotOnOrAfter").str();
        // Instant.parse needs a timestamp with a zone or offset, such as one ending in "Z".
        // Without one, this line throws DateTimeParseException instead of failing the assertion.
        Assert.assertTrue(Instant.parse(notOnOrAfter).isBefore(Instant.now()));
    }

    @Test
    public void testUnsignedAndCorruptedIdCards() throws Exception {
        pmg.generateIDCardUnsigned(pr);
        // The unsigned card still claims level 4.
        assertCard("4", "4", "user", null);

        setUp();
        pmg.generateCorruptedUserInfoIdCard(pr);
        Assert.assertEquals(0, XPathAPI.selectNodeList(pr, "//saml:AttributeStatement[@id='UserLog']").getLength());

        setUp();
        pmg.generateCorruptedRoleIdCard(pr);
        Assert.assertEquals(0, XPathAPI.selectNodeList(pr, "//saml:Attribute[@Name='medcom:UserRole']").getLength());
        // The role attribute is removed, but the CPR attribute stays. It is trimmed because its
        // text may contain surrounding whitespace.
        Assert.assertEquals("1802602810", XPathAPI.eval(pr, "//saml:Attribute[@Name='medcom:UserCivilRegistrationNumber']").str().trim());
    }

    @Test
    public void testIdCardsNotSignedByTheSTS() throws Exception {
        pmg.generateIDCardSTSCertWrongSSN(pr);
        // The card is signed by a certificate that is not the STS's, whose subject starts with the
        // given prefix.
        assertCard("4", "4", "user", "CN=Anders And3,");

        setUp();
        pmg.generateIDCardSTSCertInvalidIssuer(pr);
        // The signer read back must be the "sosi:alias_system" certificate from the generator's
        // invalid-issuer vault, and the request must hold exactly one ds:Signature.
        Assert.assertEquals(pmg.vaultInvalidIssuerSTS.getKeyStore().getCertificate("sosi:alias_system"), signer());
        Assert.assertEquals(1, XPathAPI.selectNodeList(pr, "//ds:Signature").getLength());

        setUp();
        pmg.generateIDCardSTSCertExpired(pr);
        Assert.assertEquals(pmg.vaultExpiredSTS.getKeyStore().getCertificate("sosi:alias_system"), signer());
    }

    @Test
    public void testWriteXmlFile() {
        // The folder is created, and any earlier file is deleted, so that isFile below proves this
        // call wrote the file.
        new File(pmg.OUTPUTFOLDER + "/providerrequests").mkdirs();
        File file = new File(pmg.OUTPUTFOLDER + "/providerrequests/written.xml");
        file.delete();
        pmg.writeXmlFile(pr, "written");
        Assert.assertTrue(file.isFile());

        file.delete();
        // Passing properties as defaults means only saveoutput is overridden and every other
        // getProperty lookup falls back to the shared set. Map methods such as get do not see
        // those defaults.
        Properties quiet = new Properties(properties);
        quiet.setProperty("sositest:saveoutput", "false");
        new ProviderMessageGenerator(quiet).writeXmlFile(pr, "written");
        // With sositest:saveoutput set to "false", writeXmlFile must not create the file.
        Assert.assertFalse(file.exists());
    }

    @Test
    public void testSTSRequestTemplateFromFile() throws Exception {
        Properties withTemplate = new Properties();
        withTemplate.setProperty("sositest:stsrequesttemplate", TEMPLATE);
        Document template = new STSMessageGenerator(withTemplate).createSTSRequestTemplateDOM("12345678");
        // Level 4 comes from the provider request file, which shows that
        // sositest:stsrequesttemplate was used instead of the built-in template.
        Assert.assertEquals("4", XPathAPI.eval(template, "//medcom:SecurityLevel").str());
        String created = XPathAPI.eval(template, "//wsu:Created").str();
        Assert.assertEquals(created, XPathAPI.eval(template, "//saml:Conditions/@NotBefore").str());
        // wsu:Created must equal NotBefore and must differ from the fixed timestamp in this test.
        Assert.assertNotEquals("2026-01-01T00:00:00", created);
    }

    private X509Certificate signer() {
        // The factory has an empty vault, so it only checks the signature. pr is serialized with
        // the same flags that STSMessageGenerator.execute uses.
        return CredentialVaultUtil.createSOSIFactoryWithTestSTSFederation(properties)
                .deserializeRequest(XmlUtil.node2String(pr, false, true)).getIDCard().getSignedByCertificate();
    }

    /** signerName null: the card must be unsigned. */
    private void assertCard(String securityLevel, String cardLevel, String type, String signerName) throws Exception {
        // securityLevel is checked against the message header, and cardLevel against the card's
        // sosi:AuthenticationLevel attribute.
        Assert.assertEquals(securityLevel, XPathAPI.eval(pr, "//medcom:SecurityLevel").str());
        Assert.assertEquals(cardLevel, XPathAPI.eval(pr, "//saml:Attribute[@Name='sosi:AuthenticationLevel']").str().trim());
        Assert.assertEquals(type, XPathAPI.eval(pr, "//saml:Attribute[@Name='sosi:IDCardType']").str().trim());
        X509Certificate signer = signer();
        // A null signerName means the card must be unsigned. Otherwise, if signer is null, the
        // next branch throws NullPointerException instead of failing an assertion.
        if (signerName == null) {
            Assert.assertNull(signer);
        } else {
            // The full subject name is the failure message, so a failed prefix check shows the
            // actual signer.
            Assert.assertTrue(signer.getSubjectDN().getName(), signer.getSubjectDN().getName().startsWith(signerName));
        }
    }
}
