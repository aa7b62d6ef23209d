/*
 * Builds test request documents: parseXmlFile loads an XML template from the classpath, and the
 * other methods refresh its timestamps, copy the first saml:Assertion between documents, sign it,
 * strip a signature or write it to a file. Lookups use XPath with the wsu, saml and ds prefixes,
 * so templates must declare them. A missing element ends in NullPointerException, while XPath and
 * parse errors become MessageGeneratorException.
 */
package dk.ralvavex.testtools.testrequest;

import dk.ralvavex.seal.model.SignatureConfiguration;
import dk.ralvavex.seal.model.SignatureUtil;
import dk.ralvavex.seal.pki.SignatureProviderFactory;
import dk.ralvavex.seal.vault.CredentialVault;
import dk.ralvavex.seal.xml.DebugErrorHandler;
import dk.ralvavex.seal.xml.XmlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MessageGeneratorHelper {

    /**
     * Formats local time to whole seconds, with no milliseconds or zone offset, for every
     * timestamp written.
     */
    public final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");


    /**
     * Reads filename as a classpath resource through the context class loader, not as a filesystem
     * path, and returns a new DOM.
     */
    public static Document parseXmlFile(String filename) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // External entities and DTDs are never resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new DebugErrorHandler(true));
            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename);
            InputSource is = new InputSource(inputStream);
            return db.parse(is);
        } catch (ParserConfigurationException e) {
            throw new MessageGeneratorException("parse xml file failed", e);
        } catch (SAXException e) {
            throw new MessageGeneratorException("parse xml file failed", e);
        } catch (IOException e) {
            throw new MessageGeneratorException("parse xml file failed", e);
        }
    }

    /**
     * Parses a fresh copy of the template and sets its validity timestamps to now, with a one-day
     * window.
     */
    public static Document getAdjustedDocument(String filename) {
        try{
            Document document = parseXmlFile(filename);

            Date d = new Date();
            String dateStringNow = sdf.format(d);

            Calendar c = Calendar.getInstance();
            // The same wall-clock time on the next day becomes NotOnOrAfter.
            c.add(Calendar.DATE, 1);
            String dateStringLater = sdf.format(c.getTime());

            // Only the first match is changed, by replacing the value of its first child, so
            // wsu:Created must already hold text.
            XPathAPI.selectSingleNode(document, "//wsu:Created").getFirstChild().setNodeValue(dateStringNow);

            Element elm = (Element) XPathAPI.selectSingleNode(document, "//saml:Assertion");
            elm.setAttributeNS(null, "IssueInstant", dateStringNow);

            elm = (Element) XPathAPI.selectSingleNode(document, "//saml:Conditions");
            elm.setAttributeNS(null, "NotBefore", dateStringNow);
            elm.setAttributeNS(null, "NotOnOrAfter", dateStringLater);

            return document;
        } catch (DOMException e) {
            throw new MessageGeneratorException("adjust doc failed", e);
        } catch (TransformerException e) {
            throw new MessageGeneratorException("adjust doc failed", e);
        }
    }

    /**
     * Overwrites filename with the serialised document; an IOException is only printed, so callers
     * cannot detect a failed write.
     */
    public static void writeXmlFile(Document doc, String filename) {
        String xml = XmlUtil.node2String(doc, true, true);

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(new File(filename))));
            pw.print(xml);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Signs doc in place and returns the same instance.
     */
    public static Document sign(Document doc, CredentialVault vault) {
        SignatureConfiguration configuration = new SignatureConfiguration(new String[] { "IDCard" }, "IDCard", "id");
        SignatureUtil.sign(SignatureProviderFactory.fromCredentialVault(vault), doc, configuration);
        return doc;
    }

    /**
     * Replaces the first saml:Assertion in to with a deep copy of the first one in from, leaving
     * from unchanged.
     */
    public static void copyIdCard(Document from, Document to) {
        try {
            Node newIdCardNode = XPathAPI.selectSingleNode(from, "//saml:Assertion");
            Node oldIdCardNode = XPathAPI.selectSingleNode(to, "//saml:Assertion");
            // importNode is required because DOM rejects inserting a node owned by another
            // document.
            oldIdCardNode.getParentNode().replaceChild(to.importNode(newIdCardNode, true), oldIdCardNode);
        } catch (TransformerException e) {
            throw new MessageGeneratorException("copy idcard failed", e);
        }
    }

    /**
     * Deletes the first ds:Signature whose lowercase id attribute is OCESSignature; any other
     * signatures stay.
     */
    public static void removeSignature(Document providerRequest) {
        try {
            Node signature = XPathAPI.selectSingleNode(providerRequest, "//ds:Signature[@id='OCESSignature']");
            signature.getParentNode().removeChild(signature);
        } catch (TransformerException e) {
            throw new MessageGeneratorException("element deletion failed", e);
        }
    }

}
