/*
 * Checks that the provider generator's invalid-issuer vault holds a system certificate whose
 * issuer differs from that of a valid ID card's signing certificate, while both issuer names carry
 * the same serial number. The constructor builds the properties, the provider and STS generators
 * and the parsed request template for each test instance. The test turns a clone of the template
 * into a level-3 user request and reads it back through a SOSI factory to get the card's
 * certificate. It then checks that the system-test CA accepts that certificate and rejects the
 * vault's, and that the embedded root key verifies only the vault's certificate.
 */
package dk.ralvavex.testtools.testrequest;

import dk.ralvavex.seal.SOSIFactory;
import dk.ralvavex.seal.model.Request;
import dk.ralvavex.seal.model.SignatureUtil;
import dk.ralvavex.seal.pki.CertificationAuthority;
import dk.ralvavex.seal.pki.CertificationAuthorityFactory;
import dk.ralvavex.seal.pki.DistinguishedName;
import dk.ralvavex.seal.pki.NaiveCertificateStatusChecker;
import dk.ralvavex.seal.pki.PKIException;
import dk.ralvavex.seal.vault.CredentialVaultTestUtil;
import dk.ralvavex.seal.xml.CertificateParser;
import dk.ralvavex.seal.xml.XmlUtil;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

public class TestVaults {

	STSMessageGenerator smg;
	ProviderMessageGenerator pmg;
	Document requestTemplate;
	Properties properties;

	public TestVaults() {
		// setup
		properties = SignatureUtil.setupCryptoProviderForJVM();
		// System properties are copied over the crypto provider setup, so JVM -D settings override
		// the values it returned.
		properties.putAll(System.getProperties());
		pmg = new ProviderMessageGenerator(properties);
		// The template path can be overridden by this system property; otherwise the level-4
		// provider request file is parsed.
		String filename = System.getProperty("sositest:providerrequesttemplate",
				"requests/lvl4providerrequest.xml");
		requestTemplate = MessageGeneratorHelper.parseXmlFile(filename);
		smg = new STSMessageGenerator(properties);
	}

	@Test
	public void testInvalidIssuerVault() {
		// Works on a clone so the shared template stays as parsed.
		Document pr = pmg.domClone(requestTemplate);
		pmg.generateLvl3UserValidIdCard(pr);
		SOSIFactory factory = CredentialVaultUtil
				.createSOSIFactoryWithTestSTSFederation(properties);
		Request req = factory.deserializeRequest(XmlUtil.node2String(
				pr, false, true));
		String issuer1 = req.getIDCard().getSignedByCertificate().getIssuerDN().getName();
		Assert.assertNotNull(issuer1);
		String ROOTCERT = "MIIDIzCCAgugAwIBAgIJAIhP+b5MJSWZMA0GCSqGSIb3DQEBCwUAMC4xCzAJBgNVBAYTAkRLMQ0wCwYDVQQKEwRTT1NJMRAwDgYDVQQDEwdTT1NJIENBMCAXDTI2MDEwMTAwMDAwMFoYDzIwNzYwMTAxMDAwMDAwWjAuMQswCQYDVQQGEwJESzENMAsGA1UEChMEU09TSTEQMA4GA1UEAxMHU09TSSBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAPeaf1BMhnLV98qVD4JctKqGbTEu9d+NY1akBGgNSf3UqL+rGgBsu9oWf3wB93ii71RAfPoXLFcmoNC/TOCWFiF0/1G0oN3ZKcSQWQECIjlSnpMpZCvAj/tEYd8rNBW1novOqiI6SUO7fQetnUG87YFdX8hBcwYvL01glOLUVd+qyAIGILiGASg7c/GoLhwcboCV2jITbYmsLktz9BZMtmdZAbkNXdf37U/SmE8pkkGePv9v2wsH3l1vSrUET9hLTc7ZmaVzURYQStMm65RpTELZrsegAZRgpnMR+GIBqU22VremZ0M7y40anWcpUBHofMK2uWO6gcJRMADFrpjxYEcCAwEAAaNCMEAwHQYDVR0OBBYEFPFxJyNA7iXUQ1nDdxRhAAQCtvnJMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUAA4IBAQATa3NOzVUimVLANYBOUWYvrzNPUG59OkkVyb+GEtZQOWzEXWOk4xSniGDe3jFRYxz6JqkmEAS0z0dDDGIr+esXnxUCpy/X1nhdkwIqTpQ6ejxJMI7ImR57h5F1IP6CwnSz7Swza8+DCVTaEiHtT4bmOEamR0+GkeGrrAjWoekpRi/tkrTpUKQH+JJMLmCOBn5xtjcXp2NdlhttlmIOaMDJloUFYJy4l6iJA2doGF3RxrUHJud55iA0CHFcdxx9zMR8/6Jlz8tWEozvcil/iiptIYBfe4g5QhhXxdiUw4dpvdyfDGkJcPL1CD/01exxPq1mwE2+qqR8IRgvgQvyWsr4";
		// The embedded base64 certificate is parsed to supply the public key for the signature
		// checks below.
		X509Certificate mockCACert = CertificateParser.asCertificate(XmlUtil.fromBase64(ROOTCERT));
		try {
			X509Certificate cert1 = (X509Certificate) pmg.vaultInvalidIssuerSTS.getKeyStore().getCertificate("sosi:alias_system");
			X509Certificate cert2 = req.getIDCard().getSignedByCertificate();
			DistinguishedName dn1 = new DistinguishedName(cert1.getIssuerDN().getName());
			DistinguishedName dn2 = new DistinguishedName(cert2.getIssuerDN().getName());
			// The two issuer names must share a serial number yet differ as full strings.
			Assert.assertEquals(dn1.getSubjectSerialNumber(), dn2.getSubjectSerialNumber());
			Assert.assertFalse(cert1.getIssuerDN().getName().equals(cert2.getIssuerDN().getName()));
			// The CA is built from the system-test configuration with the STS certificate cache.
			CertificationAuthority ca = CertificationAuthorityFactory.create(properties, 
					"OCES_SYSTEMTEST_CA", new NaiveCertificateStatusChecker(properties), 
					CredentialVaultTestUtil.getCertificateCacheForSTSFocesCredentialVault());
			Assert.assertTrue(ca.isValid(cert2));
			try {
				// The vault certificate must be rejected with a PKIException; returning normally
				// fails the test.
				ca.isValid(cert1);
				Assert.fail();
			} catch (PKIException e) {
				
			}
			try {
				// Any exception here counts as success, since the card's certificate must not
				// verify against the embedded key.
				cert2.verify(mockCACert.getPublicKey());
				Assert.fail();
			} catch (Exception e) {
			}
			try {
				// The vault certificate must verify against the embedded key; any exception fails
				// the test.
				cert1.verify(mockCACert.getPublicKey());
			} catch (Exception e) {
				Assert.fail();
			}
		
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}

	}
	
}
