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

/**
 * JUnit creates a new instance per test method, so the constructor's setup, including parsing the
 * template file, runs for each test.
 */
public class TestVaults {

	STSMessageGenerator smg;
	ProviderMessageGenerator pmg;
	Document requestTemplate;
	Properties properties;

	public TestVaults() {
		// setup
		Properties props = SignatureUtil.setupCryptoProviderForJVM();
		this.properties = props;
		properties.putAll(System.getProperties());
		pmg = new ProviderMessageGenerator(properties);
		// The template path can be overridden with the system property
		// "sositest:providerrequesttemplate"; otherwise the relative path resolves against the
		// working directory.
		String filename = System.getProperty("sositest:providerrequesttemplate",
				"requests/lvl4providerrequest.xml");
		requestTemplate = MessageGeneratorHelper.parseXmlFile(filename);
		smg = new STSMessageGenerator(properties);
	}

	@Test
	public void testInvalidIssuerVault() {
		Document pr = pmg.domClone(requestTemplate);
		pmg.generateLvl3UserValidIdCard(pr);
		SOSIFactory factory = CredentialVaultUtil
				.createSOSIFactoryWithTestSTSFederation(properties);
		Request req = factory.deserializeRequest(XmlUtil.node2String(
				pr, false, true));
		String issuer1 = req.getIDCard().getSignedByCertificate().getIssuerDN().getName();
		Assert.assertNotNull(issuer1);
		// Base64 DER certificate of the mock CA that is expected to have signed the vault's
		// invalid-issuer certificate.
		String ROOTCERT = "MIIDPTCCAiWgAwIBAgIUCb86HB4/NsE8Jw/qMnyHnixft88wDQYJKoZIhvcNAQELBQAwLjELMAkGA1UEBhMCREsxDTALBgNVBAoMBFNPU0kxEDAOBgNVBAMMB1NPU0kgQ0EwHhcNMjEwOTIwMDc0MjQ5WhcNNDEwOTE1MDc0MjQ5WjAuMQswCQYDVQQGEwJESzENMAsGA1UECgwEU09TSTEQMA4GA1UEAwwHU09TSSBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAOqGy/K6YNyCEZrHcLd36fNaZyfMG4zRZ5NHNGZvi5gStEXsIJPode2qhaXj0UEJv2IusEdPhlxTRIGj24X3T4cJ80MHIQ5jEcDcbM73DxC89wXTL7byFbfReAvZcV+gITsiFnO+mIy7wlBCVjT42aU/U6X9JS37/wrn127OU/K+jKeaHvEGXjwSTjb/KSftVP10EFBW8ggDbyc+bdVZqvfWZ32Cu4+tPMa1MOlEsaqDqa2JGvYc7y8I2Rzogm4JY2IhXs4PPISRieLT4XtRbT1GkZZ8otfYoJUuZ42tr8dfgJDxPLJyvSqssQavwhVHW0FDjUet9/oa/RcG3rCHSBsCAwEAAaNTMFEwHQYDVR0OBBYEFIdm4S1LX4GP2+FqOIiINl+8yjvKMB8GA1UdIwQYMBaAFIdm4S1LX4GP2+FqOIiINl+8yjvKMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggEBAN/4wWvGh36NovCvkfBIw85fP9H24yJGI4NJGgdQdieIUamAknx0+sidUCADty4G0erHm3V7S7OEJwyZOxgJ2Ia3QHPlKPcaV/3deRYov3lREQReZiJAo7Ac7MWLzbekOtW7dAdZsNMGg8Nv1ojwSt48jZDzi8axDdjeGH+L/3joaki1uZCJaidGmXE/NyZ8ga/bC/zwitIM7C9EwcBpg2nn4DetMNPS0iceifEOTbUfUahVmlu8VSbyqwVP1bjdXMW2vqU0OhuNrZ9+X05t59SjZbC0jWL+UkD9x4ouERtuK8GpotnMyxdS3OHkzcfRgPCQaDCUVut1v74CnXSokQ0=";
		X509Certificate mockCACert = CertificateParser.asCertificate(XmlUtil.fromBase64(ROOTCERT));
		try {
			X509Certificate cert1 = (X509Certificate) pmg.vaultInvalidIssuerSTS.getKeyStore().getCertificate("sosi:alias_system");
			X509Certificate cert2 = req.getIDCard().getSignedByCertificate();
			DistinguishedName dn1 = new DistinguishedName(cert1.getIssuerDN().getName());
			DistinguishedName dn2 = new DistinguishedName(cert2.getIssuerDN().getName());
			// The two issuer DNs share the same serial number attribute yet differ as whole names.
			// So the vault certificate copies part of the real issuer's identity without matching
			// it.
			Assert.assertEquals(dn1.getSubjectSerialNumber(), dn2.getSubjectSerialNumber());
			Assert.assertFalse(cert1.getIssuerDN().getName().equals(cert2.getIssuerDN().getName()));
			CertificationAuthority ca = CertificationAuthorityFactory.create(properties, 
					"OCES_SYSTEMTEST_CA", new NaiveCertificateStatusChecker(properties), 
					CredentialVaultTestUtil.getCertificateCacheForSTSFocesCredentialVault());
			// The system-test CA accepts the certificate from the genuine request and must throw
			// PKIException for the vault certificate.
			Assert.assertTrue(ca.isValid(cert2));
			try {
				ca.isValid(cert1);
				Assert.fail();
			} catch (PKIException e) {
				
			}
			// Assert.fail throws AssertionError, which is not an Exception. It escapes these catch
			// blocks, so only an exception from verify counts as the expected outcome.
			try {
				cert2.verify(mockCACert.getPublicKey());
				Assert.fail();
			} catch (Exception e) {
			}
			// The vault certificate must verify against the mock CA key, which shows the mock CA,
			// and not the real one, issued it.
			try {
				cert1.verify(mockCACert.getPublicKey());
			} catch (Exception e) {
				Assert.fail();
			}
		
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
		}

	}
	
}
