package dk.ralvavex.testtools.testrequest;

import dk.ralvavex.seal.SOSIFactory;
import dk.ralvavex.seal.model.AuthenticationLevel;
import dk.ralvavex.seal.model.CareProvider;
import dk.ralvavex.seal.model.IDCard;
import dk.ralvavex.seal.model.SecurityTokenRequest;
import dk.ralvavex.seal.model.SecurityTokenResponse;
import dk.ralvavex.seal.model.SystemInfo;
import dk.ralvavex.seal.model.UserIDCard;
import dk.ralvavex.seal.model.UserInfo;
import dk.ralvavex.seal.vault.ClasspathCredentialVault;
import dk.ralvavex.seal.vault.CredentialVault;
import dk.ralvavex.seal.vault.EmptyCredentialVault;
import dk.ralvavex.seal.xml.XmlUtil;

import java.util.Date;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Leverer funktionaliteter der er fælles for {@link ProviderMessageGenerator}
 * og {@link STSMessageGenerator}.
 **/
public abstract class MessageGenerator {
    public String  OUTPUTFOLDER;
    public String  JKSFOLDER;
    public boolean SAVEOUTPUT;

    protected Properties properties;

    public MessageGenerator(Properties properties) {
        this.properties = properties;

        // Saving output defaults to "true". Any value other than "true", in any letter case, turns
        // saving off.
        SAVEOUTPUT   = Boolean.valueOf(properties.getProperty("sositest:saveoutput", "true"));
        OUTPUTFOLDER = properties.getProperty("sositest:outputfolder", "target");
        JKSFOLDER    = properties.getProperty("sositest:jksfolder", "jks");
    }

    /**
     * Trækker fejl formationen ud af XML dokumentet.
     * Hvis der ikke indgår fejl, returneres null
     *
     * @param d dokument der indeholder evt. fejl
     * @return en {@link WSTError} med fejl informaionen eller null
     */
    public WSTError getError(Document d) {
        try {
            // Returns null when there is no Fault element. Only the first Fault is read.
            Node faultNode = XPathAPI.selectSingleNode(d, "//soapenv:Fault");
            if (faultNode == null) return null;
            // faultcode, faultstring and faultactor must each exist and have a text child. A
            // missing one gives NullPointerException, not a null field.
            String code   = XPathAPI.selectSingleNode(faultNode, ".//faultcode"  ).getFirstChild().getNodeValue();
            String string = XPathAPI.selectSingleNode(faultNode, ".//faultstring").getFirstChild().getNodeValue();
            String actor  = XPathAPI.selectSingleNode(faultNode, ".//faultactor" ).getFirstChild().getNodeValue();
            return new WSTError(code, string, actor);
        } catch (TransformerException e) {
            throw new MessageGeneratorException("get error failed!", e);
        }
    }

    /**
     * Sætter level og idkort-type i en givet STSRequest
     *
     * @param d     except STS request document
     * @param level the desired level
     * @param type  the desired idkard-type (system/user)
     * @return      STSRequest with applied level
     */
    public Document setLevelType(Document d, int level, String type) {
        // Edits a clone, so the caller's template stays unchanged and can be reused for other
        // levels and types.
        d = domClone(d);
        // The level is written as decimal text, e.g. 3 becomes "3".
        setSamlAttribute(d, "sosi:AuthenticationLevel", level + "");
        setSamlAttribute(d, "sosi:IDCardType", type);

        try {
            // For system-idkort fjernes UserLog
            if ("system".equals(type)) {
                // For "system" a UserLog statement must exist, or node is null. Any other type
                // keeps UserLog.
                Node node = XPathAPI.selectSingleNode(d, "//saml:AttributeStatement[@id='UserLog']");
                node.getParentNode().removeChild(node);
            }
            return d;
        } catch (TransformerException e) {
            throw new MessageGeneratorException("set saml attribute failed!", e);
        }
    }

    /**
     * Unlike setLevelType, this changes d in place. It does nothing when d has no SecurityLevel
     * element.
     */
    public void setSecurityLevel(Document d, int level) {
        try {
            Node node = XPathAPI.selectSingleNode(d, "//medcom:SecurityLevel");
            if (node != null) {
                node.getFirstChild().setNodeValue("" + level);
            }
        } catch (TransformerException e) {
            throw new MessageGeneratorException("set saml attribute failed!", e);
        }
    }

    /**
     * Skaber default template STS template DOM med cvr nr 99900499
     * HVIS property "sositest:stsrequesttemplate" er givet, loades template fra denne fil.
     *
     * @return STS request template DOM
     */
    public Document createSTSRequestTemplateDOM(STSMessageGenerator.VERSION pVersion) {
        // pVersion is not used; the card always gets the fixed CVR number.
        return createSTSRequestTemplateDOM("99900499");
    }

    /**
     * Skaber default template STS template DOM med cvr nr
     * HVIS property "sositest:stsrequesttemplate" er givet, loades template fra denne fil.
     *
     * @return STS request template DOM
     */
    public Document createSTSRequestTemplateDOM(String pCVRNumber) {
        // A configured template file takes precedence over the generated template.
        String filename = properties.getProperty("sositest:stsrequesttemplate");
        if (filename != null) {
            return MessageGeneratorHelper.getAdjustedDocument(filename);
        } else {
            // This sets the DGWS version on the JVM-wide system properties, so every other user of
            // those properties sees it.
            Properties props = System.getProperties();
            props.setProperty("sosi:dgws.version", "1.0.1");
            SOSIFactory factory = new SOSIFactory(new EmptyCredentialVault(), props);

            SecurityTokenRequest req = factory.createNewSecurityTokenRequest();

            // Created 5 minutes (300,000 ms) before now. Expiry is 24 hours (86,400,000 ms) after
            // creation, so about 23h55m from now.
            long starttime = System.currentTimeMillis()-(1000L*60*5);
            Date createdDate = new Date(starttime);
            Date expiryDate  = new Date(starttime + (1000L*60*60 * 24));
            IDCard idcard = createTemplateIdCard(factory, pCVRNumber, AuthenticationLevel.MOCES_TRUSTED_USER, createdDate, expiryDate);
            req.setIDCard(idcard);

            return req.serialize2DOMDocument();
        }
    }

    /**
     * Skaber default expired SOSI STS ID kort med cvr nummer 99900499
     *
     * @return expired SOSI STS ID kort med cvr nummer 99900499
     */
    public Document createExpiredSTSResponseTemplateDOM(STSMessageGenerator.VERSION pVersion) {
        return createExpiredSTSResponseTemplateDOM("99900499");
    }

    /**
     * Skaber expired SOSI STS ID kort med cvr nummer give
     *
     * @return expired SOSI STS ID kort med cvr nummer give
     */
    public Document createExpiredSTSResponseTemplateDOM(String pCVRNumber) {
        // The signing vault reads the system properties, while the factory uses this generator's
        // properties.
        ClasspathCredentialVault signingVault = new ClasspathCredentialVault(System.getProperties(), "NSP_Test_Service_Consumer_sds.p12", "Test1234");
        SOSIFactory factory = new SOSIFactory(signingVault, properties);

        SecurityTokenResponse response = factory.createNewSecurityTokenResponse("1.0.1", null);

        // Created 5 minutes ago and valid for 1 minute, so the card expired about 4 minutes before
        // it is built.
        long starttime = System.currentTimeMillis()-(1000L*60*5);
        Date createdDate = new Date(starttime);
        Date expiryDate  = new Date(starttime + 60000L); // (60000 = 1 minute)
        IDCard idcard = createTemplateIdCard(factory, pCVRNumber, AuthenticationLevel.VOCES_TRUSTED_SYSTEM, createdDate, expiryDate);
        response.setIDCard(idcard);

        return response.serialize2DOMDocument();
    }

    /**
     * All template cards share the same user and system data and differ only in CVR, level and
     * validity. Each card gets a new GUID.
     */
    private IDCard createTemplateIdCard(SOSIFactory factory, String pCVRNumber, AuthenticationLevel pAuthenticationLevel, Date pCreatedDate, Date pExpiryDate) {
        UserInfo userInfo = new UserInfo("1802602810", "Anders", "And", "testuser@mail.example", "coolDuck", "doctor", "ZXCVB");
        CareProvider careProvider = new CareProvider("medcom:cvrnumber", pCVRNumber, "orgName");
        SystemInfo systemInfo = new SystemInfo(careProvider, "SOSITEST");
        return new UserIDCard(factory.getDGWSVersion(), null, XmlUtil.createGUID(), pAuthenticationLevel, null, factory.getIssuer(), systemInfo, userInfo, pCreatedDate, pExpiryDate, null, null, null);
    }

    /**
     * Cloner DOM trestruktur og retunerer en ny DOM.
     *
     * @return clone af DOM tree
     */
    public Document domClone(Document d) {
        // Deep copy, so changes to the result leave d untouched.
        return (Document) d.cloneNode(true);
    }

    protected void setSamlAttribute(Document d, String id, String value) {
        try {
            // id is placed in the XPath without escaping, so it must not contain a single quote.
            // The attribute value must exist with a text child, or NullPointerException follows.
            Node node = XPathAPI.selectSingleNode(d, "//saml:Attribute[@Name='" + id + "']/saml:AttributeValue");
            node.getFirstChild().setNodeValue(value);
        } catch (TransformerException e) {
            throw new MessageGeneratorException("set saml attribute failed!", e);
        }
    }

    protected Document sign(Document d, CredentialVault vault) {
        return MessageGeneratorHelper.sign(d, vault);
    }
}
