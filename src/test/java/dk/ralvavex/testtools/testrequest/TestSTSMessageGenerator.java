package dk.ralvavex.testtools.testrequest;

import dk.ralvavex.seal.SOSIFactory;
import dk.ralvavex.seal.model.Message;
import dk.ralvavex.seal.model.SignatureUtil;
import dk.ralvavex.seal.test.TestParameterBuilder;
import dk.ralvavex.seal.xml.XmlUtil;

import java.io.File;
import java.util.Objects;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.w3c.dom.Document;

/**
 * Runs every test once per STS message version: OCES2 and OCES3. The fixtures below are static, so
 * they are shared across test instances and rebuilt only when setUp decides they are out of date.
 */
@RunWith(Parameterized.class)
public class TestSTSMessageGenerator {

	@Parameterized.Parameter(0)
	public String suiteName;

	@Parameterized.Parameter(1)
	public STSMessageGenerator.VERSION stsMessageVersion;

	/**
	 * Request variants all come from one template, one per level and ID card type. Tests must
	 * domClone them before changing anything, because later tests reuse the same objects.
	 */
	static Document dom1system, dom3system, dom3user, dom4user, dom3unknown,
			dom4system;
	static STSMessageGenerator smg;
	private static SOSIFactory factory;
	/** The CVR the shared fixtures were built with; null for the version default. */
	private static String templateCvr;

	/**
	 * CVR used only by the OCES3 valid-VOCES tests to build their own template through
	 * setUp(String).
	 */
	private final String voces3Cvr = "94354969";

	/**
	 * The "{0}" pattern names each run after the suite name, e.g. "OCES2", in test reports.
	 */
	@Parameterized.Parameters(name="{0}")
	public static Iterable<Object[]> data() {
		TestParameterBuilder parameterBuilder = new TestParameterBuilder();
		parameterBuilder.newTest("OCES2").
				add(new Object[]{STSMessageGenerator.VERSION.OCES2});
		parameterBuilder.newTest("OCES3").
				add(new Object[]{STSMessageGenerator.VERSION.OCES3});
		return parameterBuilder.build();
	}

	@Before
	public void setUp() {
		// A null CVR means the template is built from the version alone.
		setUp(null);
	}

	/**
	 * Rebuilds the shared fixtures when none exist yet, when the generator was built for a
	 * different version, or when the CVR differs from the one they were built with. dom1system
	 * being null is the signal to rebuild, so clearing it is enough to force one.
	 */
	private void setUp(String cvr) {
		if (smg != null && (smg.getVersion() != this.stsMessageVersion || !Objects.equals(cvr, templateCvr))) {
			dom1system = null;
		}
		if (dom1system == null) {
			System.out.print(" - create dom1system");
			// System properties are added after the crypto defaults, so a -D setting overrides the
			// default value for the same key.
			Properties props = SignatureUtil.setupCryptoProviderForJVM();
			props.putAll(System.getProperties());
			smg = new STSMessageGenerator(props, this.stsMessageVersion);
			templateCvr = cvr;
			Document template = (cvr != null)?
					smg.createSTSRequestTemplateDOM(cvr) :
					smg.createSTSRequestTemplateDOM(this.stsMessageVersion);
			// mkdirs returns false when the folder already exists; that result is ignored on
			// purpose, so repeated setUp calls are harmless.
			File dir = new File(smg.OUTPUTFOLDER + "/requests/");
			dir.mkdirs();
			dir = new File(smg.OUTPUTFOLDER + "/responses/");
			dir.mkdirs();
			// All six variants are derived from the same template; only the level and the type
			// string differ.
			dom1system = smg.setLevelType(template, 1, "system");
			dom3system = smg.setLevelType(template, 3, "system");
			dom3user = smg.setLevelType(template, 3, "user");
			dom3unknown = smg.setLevelType(template, 3, "ukendt");
			dom4system = smg.setLevelType(template, 4, "system");
			dom4user = smg.setLevelType(template, 4, "user");
			// The factory is rebuilt with the same properties, so response deserialization always
			// matches the current generator settings.
			factory = CredentialVaultUtil
					.createSOSIFactoryWithTestSTSFederation(props);
		}
	}

	@Test
	public void testInvalidVersion() {
		// Clone first: the generate* helpers take the DOM and return a result, and the shared
		// fixture must not carry changes into other tests.
		Document t = smg.domClone(dom3system);
		// modify request so it becomes partly invalid, STS denies access
		t = smg.generateInvalidVersion(t);
		// STS SOAP call
		Document response = smg.process(t, "invalidVersion");
		// verify and deserialize
		checkDeserializeResponse(response, false);
		// Every negative test asserts both the fault code and the fault actor, so the exact
		// rejection path is checked, not just that a fault happened.
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:RequestFailed", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts:seal", err.getFaultActor());
	}

	@Test
	public void testInvalidIdCardTypeLevelCombination() {
		// modify request so it becomes partly invalid, STS denies access
		Document t = smg.domClone(dom4system);
		t = smg.generateInvalidIdCardTypeLevelCombination(t);
		// STS SOAP call
		Document response = smg.process(t, "invalidIdCardTypeLevelCombination");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:BadRequest", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testInvalidGyldighed() {
		// modify request so it becomes partly invalid, STS denies access
		Document t = smg.domClone(dom3system);
		t = smg.generateInvalidGyldighed(t);
		// STS SOAP call
		Document response = smg.process(t, "invalidGyldighed");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:InvalidTimeRange", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testInvalidAutentifikationLevel() {
		// modify request so it becomes partly invalid, STS denies access
		Document t = smg.domClone(dom1system);
		t = smg.generateInvalidAutentifikationLevel(t);
		// STS SOAP call
		Document response = smg.process(t, "invalidAutentifikationLevel");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:BadRequest", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testInvalidIdCardType() {
		// modify request so it becomes partly invalid, STS denies access
		Document t = smg.domClone(dom3unknown);
		t = smg.generateInvalidIdCardType(t);
		// STS SOAP call
		Document response = smg.process(t, "invalidIdCardType");
		// verify and deserialize
		checkDeserializeResponse(response, false);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:RequestFailed", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts:seal", err.getFaultActor());
	}

	@Test
	public void testUnsignedLevel3() {
		// unsigned request, STS denies access
		Document t = smg.domClone(dom3system);
		// STS SOAP call
		Document response = smg.process(t, "unsignedLevel3");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:AuthenticationBadElements", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts:seal", err.getFaultActor());
	}

	@Test
	public void testVocesLevel4() {
		// modify request to IdCardData level 4, STS denies access
		Document t = smg.domClone(dom4user);
		t = smg.generateVocesLevel4(t);
		// STS SOAP call
		Document response = smg.process(t, "vocesLevel4");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testVocesRevoked() {
		// modify request to a revoked VOCES certificate, STS denies access
		Document t = smg.domClone(dom3system);
		t = smg.generateVocesRevoked(t);
		// STS SOAP call
		Document response = smg.process(t, "vocesRevoked");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testVocesInvalidIssuer() {
		// Assume marks the test as skipped, not failed, for OCES3. This certificate case is
		// exercised only under OCES2.
		Assume
				.assumeFalse(this.stsMessageVersion == STSMessageGenerator.VERSION.OCES3);
		// modify request to VOCES certificate with invalid IssuerName, STS
		// denies access
		Document t = smg.domClone(dom3system);
		t = smg.generateVocesInvalidIssuer(t);
		// STS SOAP call
		Document response = smg.process(t, "vocesInvalidIssuer");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testVocesExpired() {
		Assume
				.assumeFalse(this.stsMessageVersion == STSMessageGenerator.VERSION.OCES3);
		// modify request to expired VOCES certificate, STS denies access
		Document t = smg.domClone(dom3system);
		t = smg.generateVocesExpired(t);
		// STS SOAP call
		Document response = smg.process(t, "vocesExpired");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testVocesInvalidSignature() {
		// modify request to VOCES certificate with invalid signature, STS
		// denies access
		Document t = smg.domClone(dom3system);
		t = smg.generateVocesInvalidSignature(t);
		// STS SOAP call
		Document response = smg.process(t, "vocesInvalidSignature");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:AuthenticationBadElements", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts:seal", err.getFaultActor());
	}

	@Test
	public void testUnsignedLevel4() {
		// unsigned MOCES request, STS denies access
		Document t = smg.domClone(dom4user);
		// STS SOAP call
		Document response = smg.process(t, "unsignedLevel4");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:AuthenticationBadElements", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts:seal", err.getFaultActor());
	}

	@Test
	public void testMocesLevel3() {
		// modify request to IdCardData level 3, STS denies access
		Document t = smg.domClone(dom3system);
		t = smg.generateMocesLevel3(t);
		// STS SOAP call
		Document response = smg.process(t, "mocesLevel3");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testMocesRevoked() {
		// modify request to a revoked MOCES certificate, STS denies access
		Assume
				.assumeFalse(this.stsMessageVersion == STSMessageGenerator.VERSION.OCES3);
		Document t = smg.domClone(dom4user);
		t = smg.generateMocesRevoked(t);
		// STS SOAP call
		Document response = smg.process(t, "mocesRevoked");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testMocesInvalidIssuer() {
		Assume
				.assumeFalse(this.stsMessageVersion == STSMessageGenerator.VERSION.OCES3);
		// modify request to MOCES certificate with invalid IssuerName, STS
		// denies access
		Document t = smg.domClone(dom4user);
		t = smg.generateMocesInvalidIssuer(t);
		// STS SOAP call
		Document response = smg.process(t, "mocesInvalidIssuer");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testMocesExpired() {
		Assume
				.assumeFalse(this.stsMessageVersion == STSMessageGenerator.VERSION.OCES3);
		// modify request to expired MOCES certificate, STS denies access
		Document t = smg.domClone(dom4user);
		t = smg.generateMocesExpired(t);
		// STS SOAP call
		Document response = smg.process(t, "mocesExpired");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testMocesInvalidSignature() {
		// modify request to MOCES certificate with invalid signature, STS
		// denies access
		Document t = smg.domClone(dom4user);
		t = smg.generateMocesInvalidSignature(t);
		// STS SOAP call
		Document response = smg.process(t, "mocesInvalidSignature");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:AuthenticationBadElements", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts:seal", err.getFaultActor());
	}

	@Test
	public void testInvalidCareProviderID() {
		// modify request to IdCardData Level 3 with invalid CareProvider
		// ID, STS denies access
		Document t = smg.domClone(dom3system);
		t = smg.generateInvalidCareProviderID(t);
		// STS SOAP call
		Document response = smg.process(t, "invalidCareProviderID");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		Assert.assertEquals("dk:sosi:sts", err.getFaultActor());
	}

	@Test
	public void testInvalidUserCivilRegistrationNumber() {
		// modify request to IdCardData Level 4 with invalid
		// UserCivilRegistrationNumber, STS denies access
		Document t = smg.domClone(dom4user);
		t = smg.generateInvalidUserCivilRegistrationNumber(t);
		// STS SOAP call
		Document response = smg.process(t, "invalidUserCivilRegistrationNumber");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNotNull(err);
		Assert.assertEquals("wst:FailedAuthentication", err.getFaultCode());
		// The fault actor for a bad civil registration number depends on the version: OCES2
		// expects "dk:sosi:sts:cvrridcpr" and OCES3 expects "dk:sosi:sts:uuidcpr".
		String expectedFault = this.stsMessageVersion == STSMessageGenerator.VERSION.OCES2 ?
				"dk:sosi:sts:cvrridcpr" : "dk:sosi:sts:uuidcpr";
		Assert.assertEquals(expectedFault, err.getFaultActor());
	}

	@Test
	@Ignore
	public void testMocesValidLevel4User() {
		// check response after sending valid MOCES document
		Document t = smg.domClone(dom4user);
		t = smg.generateMocesValidLevel4User(t);
		// STS SOAP call
		Document response = smg.process(t, "mocesValidLevel4User");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNull(err);
	}

	@Test
	public void testVocesValidLevel3System() {
		// check response after sending valid VOCES document
		if (this.stsMessageVersion == STSMessageGenerator.VERSION.OCES3) {
			this.setUp(voces3Cvr);
		}
		Document t = smg.domClone(dom3system);
		t = smg.generateVocesValidLevel3System(t);
		// STS SOAP call
		Document response = smg.process(t, "vocesValidLevel3System");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		// A null error means the STS accepted the request; every other test expects a fault.
		Assert.assertNull(err);
	}

	@Test
	public void testVocesValidLevel3User() {
		// check response after sending valid VOCES document
		if (this.stsMessageVersion == STSMessageGenerator.VERSION.OCES3) {
			this.setUp(voces3Cvr);
		}
		Document t = smg.domClone(dom3user);
		t = smg.generateVocesValidLevel3User(t);
		// STS SOAP call
		Document response = smg.process(t, "vocesValidLevel3User");
		// verify and deserialize
		checkDeserializeResponse(response, true);
		WSTError err = smg.getError(response);
		Assert.assertNull(err);
	}

	/**
	 * deserialize response via SEAL
	 */
	private void checkDeserializeResponse(Document rsp, boolean msgIdRequired) {
		Message msg = factory.deserializeSecurityTokenResponse(XmlUtil
				.node2String(rsp));
		// Blank means empty after trim, so a message ID made only of spaces also triggers the
		// warning.
		if (msgIdRequired && (msg.getMessageID() == null || "".equals(msg.getMessageID().trim())) ) {
			System.out.println("Warning: deserialized response has empty message ID!");
			Thread.dumpStack();
		}
	}

}
