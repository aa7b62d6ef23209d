// Stand-in for the dk.ralvavex.seal library, which can't be had here: XML with the JDK.
package dk.ralvavex.seal.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtil {

    public static String createGUID() {
        return UUID.randomUUID().toString();
    }

    public static String node2String(Node node) {
        return node2String(node, false, true);
    }

    /** Pretty printing adds whitespace, which breaks signatures: use it for reading only. */
    public static String node2String(Node node, boolean pretty, boolean xmlHeader) {
        try {
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlHeader ? "no" : "yes");
            if (pretty) {
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            }
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("The node can't be serialized", e);
        }
    }

    public static byte[] fromBase64(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    public static Document newDocument() {
        try {
            return factory().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Namespace aware. Throws IllegalArgumentException for text that is not XML. */
    public static Document parse(String xml) {
        try {
            return factory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Not an XML document", e);
        }
    }

    private static DocumentBuilderFactory factory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    /** UTC, seconds precision: yyyy-MM-dd'T'HH:mm:ss'Z'. */
    public static String formatDateTime(Date date) {
        return date.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Also takes the form without zone, as local time. */
    public static Date parseDateTime(String text) {
        if (text.endsWith("Z")) {
            return Date.from(Instant.parse(text));
        }
        return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
    }
}
