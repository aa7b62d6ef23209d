/*
 * Builds STS requests, most of them invalid in one chosen way, from a DOM document the caller
 * supplies. A generate method may first change some ID card attributes or the validity period,
 * then signs the card with a keystore picked by name through vault(). The version fixed at
 * construction is the class's only state of its own, and vault() reads it on every call, so one
 * instance always signs with one generation of test certificates. Changes come before signing so
 * that the signature covers them; the two invalid-signature methods are the exception. process
 * calls execute and can also save the request and the answer.
 */
package dk.ralvavex.testtools.testrequest;

import dk.ralvavex.seal.vault.ClasspathCredentialVault;
import dk.ralvavex.seal.vault.CredentialVault;
import dk.ralvavex.seal.xml.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Genererer valide og ugyldige STS requests, sender dem til STS'en
 * (property "sositest:stsurl") og returnerer svaret.
 *
 * Hver generate-metode ændrer det givne request og signerer id kortet med
 * et certifikat fra JKSFOLDER/oces2/ eller JKSFOLDER/oces3/ alt efter version.
 */
public class STSMessageGenerator extends MessageGenerator {

    /**
     * The lower-cased name becomes the keystore subfolder, so OCES3 gives "oces3" and OCES2 gives
     * "oces2".
     */
    public enum VERSION { OCES2, OCES3 }

    /**
     * Set once in the constructor and read by every vault() call, so it cannot change between
     * signings.
     */
    private final VERSION version;

    /**
     * Defaults to VERSION.OCES3.
     */
    public STSMessageGenerator(Properties properties) {
        this(properties, VERSION.OCES3);
    }

    public STSMessageGenerator(Properties properties, VERSION pVersion) {
        super(properties);
        version = pVersion;
    }

    public VERSION getVersion() {
        return version;
    }

    /**
     * This method and generateVocesValidLevel3User below do exactly the same thing: they sign with
     * the "voces" keystore and leave the document alone. Any difference between a system card and
     * a user card must already be in the document that is passed in.
     */
    public Document generateVocesValidLevel3System(Document d) {
        return sign(d, vault("voces"));
    }

    public Document generateVocesValidLevel3User(Document d) {
        return sign(d, vault("voces"));
    }

    public Document generateMocesValidLevel4User(Document d) {
        return sign(d, vault("moces"));
    }

    /**
     * The version is changed before signing, so the STS gets a correctly signed card whose only
     * fault is the version "0.0.0".
     */
    public Document generateInvalidVersion(Document d) {
        setSamlAttribute(d, "sosi:IDCardVersion", "0.0.0");
        return sign(d, vault("voces"));
    }

    public Document generateInvalidIdCardType(Document d) {
        setSamlAttribute(d, "sosi:IDCardType", "ukendt");
        return sign(d, vault("voces"));
    }

    /**
     * System-idkort på level 4
     */
    public Document generateInvalidIdCardTypeLevelCombination(Document d) {
        // Both attributes are set before signing, so the signature is valid and only the type and
        // level combination is wrong.
        setSamlAttribute(d, "sosi:AuthenticationLevel", "4");
        setSamlAttribute(d, "sosi:IDCardType", "system");
        return sign(d, vault("voces"));
    }

    public Document generateInvalidAutentifikationLevel(Document d) {
        setSamlAttribute(d, "sosi:AuthenticationLevel", "1");
        return sign(d, vault("voces"));
    }

    /**
     * Bytter NotBefore og NotOnOrAfter, så gyldighedsperioden vender forkert
     */
    public Document generateInvalidGyldighed(Document d) {
        try {
            // If the document has no saml:Conditions, this gives null and the next line throws
            // NullPointerException. The catch below does not wrap that exception.
            Element conditions = (Element) XPathAPI.selectSingleNode(d, "//saml:Conditions");
            // NotBefore is kept before it is overwritten; without this, both attributes would end
            // up with the old NotOnOrAfter value. Example: NotBefore=T1 and NotOnOrAfter=T2 become
            // NotBefore=T2 and NotOnOrAfter=T1.
            String notBefore = conditions.getAttribute("NotBefore");
            conditions.setAttributeNS(null, "NotBefore", conditions.getAttribute("NotOnOrAfter"));
            conditions.setAttributeNS(null, "NotOnOrAfter", notBefore);
        } catch (TransformerException e) {
            // Only the XPath evaluation throws TransformerException here.
            throw new MessageGeneratorException("set conditions failed!", e);
        }
        return sign(d, vault("voces"));
    }

    /**
     * The VOCES certificate is paired with level 4 here, and the MOCES certificate with level 3 in
     * the next method, so the level does not match the certificate type.
     */
    public Document generateVocesLevel4(Document d) {
        setSamlAttribute(d, "sosi:AuthenticationLevel", "4");
        return sign(d, vault("voces"));
    }

    public Document generateMocesLevel3(Document d) {
        setSamlAttribute(d, "sosi:AuthenticationLevel", "3");
        return sign(d, vault("moces"));
    }

    /**
     * This method and the five after it leave the document unchanged. They differ only in which
     * keystore file signs the card, for example "voces_revoked.jks" or "moces_expired.jks" in the
     * version's folder.
     */
    public Document generateVocesRevoked(Document d) {
        return sign(d, vault("voces_revoked"));
    }

    public Document generateVocesExpired(Document d) {
        return sign(d, vault("voces_expired"));
    }

    public Document generateVocesInvalidIssuer(Document d) {
        return sign(d, vault("voces_invalidissuer"));
    }

    public Document generateMocesRevoked(Document d) {
        return sign(d, vault("moces_revoked"));
    }

    public Document generateMocesExpired(Document d) {
        return sign(d, vault("moces_expired"));
    }

    public Document generateMocesInvalidIssuer(Document d) {
        return sign(d, vault("moces_invalidissuer"));
    }

    /**
     * Ændrer id kortet efter det er signeret
     */
    public Document generateVocesInvalidSignature(Document d) {
        // The return value of sign is ignored and d is returned, so this relies on sign changing d
        // in place. The attribute changed afterwards is no longer matched by the signature.
        sign(d, vault("voces"));
        setSamlAttribute(d, "medcom:ITSystemName", "changed after signing");
        return d;
    }

    public Document generateMocesInvalidSignature(Document d) {
        sign(d, vault("moces"));
        setSamlAttribute(d, "medcom:ITSystemName", "changed after signing");
        return d;
    }

    /**
     * CareProviderID der ikke er et 8-cifret cvr nummer
     */
    public Document generateInvalidCareProviderID(Document d) {
        // "1234" has only four digits.
        setSamlAttribute(d, "medcom:CareProviderID", "1234");
        return sign(d, vault("voces"));
    }

    /**
     * Et andet cpr nummer end det der er registreret for MOCES certifikatet
     */
    public Document generateInvalidUserCivilRegistrationNumber(Document d) {
        setSamlAttribute(d, "medcom:UserCivilRegistrationNumber", "0101010101");
        return sign(d, vault("moces"));
    }

    /**
     * Sender requestet til STS'en og returnerer svaret, også et SOAP fault (HTTP 500).
     */
    public Document execute(Document request) {
        try {
            // The URL is read from the properties on every call. A malformed value throws
            // MalformedURLException, which is an IOException, so the catch below wraps it.
            HttpURLConnection connection = (HttpURLConnection) new URL(properties.getProperty("sositest:stsurl")).openConnection();
            connection.setRequestMethod("POST");
            // Needed before getOutputStream can be used to write the POST body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 requests carry a SOAPAction header; here it holds an empty quoted value.
            connection.setRequestProperty("SOAPAction", "\"\"");
            // Not pretty printed, so the signature stays valid.
            try (OutputStream out = connection.getOutputStream()) {
                // The bytes are encoded as UTF-8 to match the charset declared in Content-Type.
                out.write(XmlUtil.node2String(request, false, true).getBytes(StandardCharsets.UTF_8));
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, namespace-based lookups on the answer, such as
            // getElementsByTagNameNS, would find nothing.
            dbf.setNamespaceAware(true);
            // getResponseCode sends the request. For a status of 400 or more, for example a 500
            // SOAP fault, getInputStream would throw, so the error stream is read instead. If that
            // stream is null because there is no body, parse throws IllegalArgumentException,
            // which is not caught here.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return dbf.newDocumentBuilder().parse(in);
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            // A refused connection, an unparseable answer or an XML parser setup failure all end
            // up here as MessageGeneratorException.
            throw new MessageGeneratorException("STS call failed", e);
        }
    }

    /**
     * Som execute; når SAVEOUTPUT er sat gemmes request og svar som
     * OUTPUTFOLDER/requests/name.xml og OUTPUTFOLDER/responses/name.xml
     */
    public Document process(Document request, String name) {
        // If execute throws, nothing is saved, not even the request.
        Document response = execute(request);
        // The output file name is built from name, so a name used twice overwrites the earlier
        // request and response files.
        if (SAVEOUTPUT) {
            MessageGeneratorHelper.writeXmlFile(request, OUTPUTFOLDER + "/requests/" + name + ".xml");
            MessageGeneratorHelper.writeXmlFile(response, OUTPUTFOLDER + "/responses/" + name + ".xml");
        }
        return response;
    }

    private CredentialVault vault(String name) {
        // Example: with JKSFOLDER "jks", version OCES2 and name "voces", the path is
        // "jks/oces2/voces.jks". Every keystore uses the password "Test1234". A new vault is built
        // on each call; none is cached.
        return new ClasspathCredentialVault(properties, JKSFOLDER + "/" + version.name().toLowerCase() + "/" + name + ".jks", "Test1234");
    }
}
