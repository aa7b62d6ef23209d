package dk.ralvavex.testtools.testrequest;

import dk.ralvavex.seal.vault.ClasspathCredentialVault;
import dk.ralvavex.seal.vault.CredentialVault;

import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Genererer en valgt, medcom korrekt SOAP WST request message.
 *
 * Leverer mætoder til valid/invalid SOAP WST messages
 * til medcom providers.
 */
public class ProviderMessageGenerator extends MessageGenerator {

    /**
     * Bruges til at generere ugyldigt signerede id-kort
     */
    public final CredentialVault vaultInvalidIssuerSTS;
    /**
     * Like vaultInvalidIssuerSTS, this vault is only used to re-sign an otherwise valid card in
     * place of its existing signature.
     */
    public final CredentialVault vaultExpiredSTS;

    private STSMessageGenerator smg;

    private Document expiredSTSResponse;
    private Document stsRequestTemplate;

    /**
     * Defaults to VERSION.OCES3.
     */
    public ProviderMessageGenerator(Properties properties) {
        this(properties, STSMessageGenerator.VERSION.OCES3);
    }

    public ProviderMessageGenerator(Properties properties, STSMessageGenerator.VERSION pVersion) {
        super(properties);

        vaultInvalidIssuerSTS = new ClasspathCredentialVault(properties, "jks/invalidIssuerSTSVault.jks", "Test1234");
        vaultExpiredSTS = new ClasspathCredentialVault(properties, "jks/expiredSTSVault.jks", "Test1234");

        // Must run after super(properties), because the template builders read the properties set
        // there.
        smg = new STSMessageGenerator(properties, pVersion);
        // Skab default STS template DOM
        stsRequestTemplate = createSTSRequestTemplateDOM(pVersion);
        // pVersion is ignored by this call; the response always uses the fixed CVR number.
        expiredSTSResponse = createExpiredSTSResponseTemplateDOM(pVersion);
    }

    /**
     * Genererer en VocesTrustedSystem level 1 STS request message og
     * kopierer dens id kort direkte ind i provider requestet.
     *
     * @param providerRequest XML document
     */
    public void generateLvl1SystemValidIdCard(Document providerRequest) {
        // At level 1 no STS call is made. The template card, with UserLog removed, is copied as
        // is.
        int level = 1;
        Document dom1system = smg.setLevelType(stsRequestTemplate, level, "system");
        MessageGeneratorHelper.copyIdCard(dom1system, providerRequest);
        smg.setSecurityLevel(providerRequest, level);
    }

    /**
     * Genererer en VocesTrustedSystem STS request message og
     * anvender denne til at klargøre et provider request message.
     *
     * @param providerRequest XML document
     */
    public void generateLvl3SystemValidIdCard(Document providerRequest) {
        int level = 3;
        Document dom3system = smg.setLevelType(stsRequestTemplate, level, "system");
        Document validStsRequest = smg.generateVocesValidLevel3System(dom3system);
        // The card copied into providerRequest comes from the result of execute, not from the
        // request that was built.
        Document stsResponse = smg.execute(validStsRequest);
        MessageGeneratorHelper.copyIdCard(stsResponse, providerRequest);
        smg.setSecurityLevel(providerRequest, level);
    }

    /**
     * Genererer en VocesTrustedUser STS request message og
     * anvender denne til at klargøre et provider request message.
     *
     * @param providerRequest XML document
     */
    public void generateLvl3UserValidIdCard(Document providerRequest) {
        int level = 3;
        // "user" keeps the UserLog statement, unlike the system variants.
        Document dom3user = smg.setLevelType(stsRequestTemplate, level, "user");
        Document validStsRequest = smg.generateVocesValidLevel3User(dom3user);
        Document stsResponse = smg.execute(validStsRequest);
        MessageGeneratorHelper.copyIdCard(stsResponse, providerRequest);
        smg.setSecurityLevel(providerRequest, level);
    }

    /**
     * Genererer en MocesTrustedUser STS request message og
     * anvender denne til at klargøre et provider request message.
     *
     * @param providerRequest XML document
     */
    public void generateLvl4UserValidIdCard(Document providerRequest) {
        int level = 4;
        Document dom4user = smg.setLevelType(stsRequestTemplate, level, "user");
        Document validStsRequest = smg.generateMocesValidLevel4User(dom4user);
        Document stsResponse = smg.execute(validStsRequest);
        MessageGeneratorHelper.copyIdCard(stsResponse, providerRequest);
        smg.setSecurityLevel(providerRequest, level);
    }

    /**
     * Erstatter aktuelt ID med ID-kort der er udløbet (pga. ugyldig tid)<br>
     * Create an expired provider-request message
     *
     * @param providerRequest XML document
     */
    public void generateIDCardExpired(Document providerRequest) {
        // Works on a clone so the shared expired response stays intact for later calls. The level
        // is read from the original, which the clone does not change.
        Document stsResponse = smg.domClone(expiredSTSResponse);
        MessageGeneratorHelper.copyIdCard(stsResponse, providerRequest);

        try {
            // Hent idCards authentication level
            Node node = XPathAPI.selectSingleNode(expiredSTSResponse, "//saml:Attribute[@Name='sosi:AuthenticationLevel']/saml:AttributeValue");
            // The level text must be an integer, or parseInt throws NumberFormatException.
            int level = Integer.parseInt(node.getFirstChild().getNodeValue());
            smg.setSecurityLevel(providerRequest, level);
        } catch (TransformerException e) {
            throw new MessageGeneratorException("set saml attribute failed!", e);
        }
    }

    /**
     * Create an invalid provider-request message (with unsigned token)
     *
     * @param providerRequest XML document
     */
    public void generateIDCardUnsigned(Document providerRequest) {
        int level = 4;
        // The template is never signed or sent, so the copied card has no signature.
        Document dom4user = smg.setLevelType(stsRequestTemplate, level, "user");
        MessageGeneratorHelper.copyIdCard(dom4user, providerRequest); // Since dom4user is unsigned, we return an unsigned idcard
        smg.setSecurityLevel(providerRequest, level);
    }

    /**
     * Fjerner hele UserLog attributten fra et ellers gyldigt id kort
     *
     * @param providerRequest XML document
     */
    public void generateCorruptedUserInfoIdCard(Document providerRequest) {
        // Starts from a complete valid level 4 card. Only the removed UserLog statement makes it
        // differ.
        generateLvl4UserValidIdCard(providerRequest);
        try {
            // The XPath must find the statement in providerRequest, or node is null.
            Node node = XPathAPI.selectSingleNode(providerRequest, "//saml:AttributeStatement[@id='UserLog']");
            node.getParentNode().removeChild(node);
        } catch (TransformerException e) {
            throw new MessageGeneratorException("element deletion failed", e);
        }
    }

    /**
     * Fjerner User Role attributten fra et ellers gyldigt id kort
     *
     * @param providerRequest XML document
     */
    public void generateCorruptedRoleIdCard(Document providerRequest) {
        generateLvl4UserValidIdCard(providerRequest);
        try {
            Node node = XPathAPI.selectSingleNode(providerRequest, "//saml:Attribute[@Name='medcom:UserRole']");
            node.getParentNode().removeChild(node);
        } catch (TransformerException e) {
            throw new MessageGeneratorException("element deletion failed", e);
        }
    }

    /**
     * Kopierer id kortet fra et signeret STS request, der ikke er sendt til STS,
     * ind i provider requestet.
     *
     * @param providerRequest XML document
     */
    public void generateIDCardSTSCertWrongSSN(Document providerRequest) {
        int level = 4;
        Document dom4user = smg.setLevelType(stsRequestTemplate, level, "user");

        // The request is built but never executed, so the card copied is the one inside the
        // request.
        Document validStsRequest = smg.generateMocesValidLevel4User(dom4user);
        MessageGeneratorHelper.copyIdCard(validStsRequest, providerRequest);
        smg.setSecurityLevel(providerRequest, level);
    }

    /**
     * Genererer en MocesTrustedUser STS request message og
     * anvender denne til at klargøre et provider request message med korrekt idkortinfo,
     * men med et idkort med en ugyldig signatur
     *
     * @param providerRequest XML document
     */
    public void generateIDCardSTSCertInvalidIssuer(Document providerRequest) {
        generateLvl4UserValidIdCard(providerRequest);
        // The existing signature is removed first, so only the signature made with the other vault
        // stays. The result of sign is not used.
        MessageGeneratorHelper.removeSignature(providerRequest);
        sign(providerRequest, vaultInvalidIssuerSTS);
    }

    /**
     * Genererer en MocesTrustedUser STS request message og
     * anvender denne til at klargøre et provider request message med korrekt idkortinfo,
     * men med et underskrevet idkort med et udløbet certifikat
     *
     * @param providerRequest XML document
     */
    public void generateIDCardSTSCertExpired(Document providerRequest) {
        generateLvl4UserValidIdCard(providerRequest);
        MessageGeneratorHelper.removeSignature(providerRequest);
        sign(providerRequest, vaultExpiredSTS);
    }

    protected void writeXmlFile(Document d, String filename) {
        // Writes only when SAVEOUTPUT is set. E.g. folder "target" and name "req" give
        // target/providerrequests/req.xml.
        if (SAVEOUTPUT) {
            MessageGeneratorHelper.writeXmlFile(d, OUTPUTFOLDER + "/providerrequests/" + filename + ".xml");
        }
    }

    public STSMessageGenerator getSTSMessageGenerator() {
        return smg;
    }
}
