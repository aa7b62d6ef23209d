// Stand-in for the dk.ralvavex.seal library, which can't be had here: XML signatures with the JDK's javax.xml.crypto.dsig.
package dk.ralvavex.seal.model;

import dk.ralvavex.seal.pki.NaiveCertificateStatusChecker;
import dk.ralvavex.seal.pki.PKIException;
import dk.ralvavex.seal.pki.SignatureProvider;
import dk.ralvavex.seal.xml.CertificateParser;
import dk.ralvavex.seal.xml.XmlUtil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Enveloped signatures, RSA-SHA256 with SHA-256 digests and exclusive C14N, so a signed element
 * stays valid when it is copied into another document.
 */
public class SignatureUtil {
    private static final XMLSignatureFactory FACTORY = XMLSignatureFactory.getInstance("DOM");

    /** The JDK's providers serve every algorithm; the defaults returned name the CRL to read. */
    public static Properties setupCryptoProviderForJVM() {
        Properties properties = new Properties();
        properties.setProperty(NaiveCertificateStatusChecker.CRL_PROPERTY, "sts/revoked.crl");
        return properties;
    }

    /** Signs in place; the ds:Signature, with id OCESSignature, becomes the parent's last child. */
    public static void sign(SignatureProvider provider, Document doc, SignatureConfiguration configuration) {
        try {
            List<Transform> transforms = List.of(
                    FACTORY.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                    FACTORY.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
            List<Reference> references = new ArrayList<>();
            for (String id : configuration.referenceIds) {
                findById(doc, id, configuration.idAttribute);
                references.add(FACTORY.newReference("#" + id, FACTORY.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null));
            }
            SignedInfo signedInfo = FACTORY.newSignedInfo(
                    FACTORY.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    FACTORY.newSignatureMethod(SignatureMethod.RSA_SHA256, null), references);
            KeyInfoFactory keyInfoFactory = FACTORY.getKeyInfoFactory();
            Element parent = findById(doc, configuration.signatureParentId, configuration.idAttribute);
            DOMSignContext context = new DOMSignContext(provider.getPrivateKey(), parent);
            context.setDefaultNamespacePrefix("ds");
            FACTORY.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(List.of(
                    keyInfoFactory.newX509Data(List.of(provider.getCertificate()))))).sign(context);
            ((Element) parent.getLastChild()).setAttributeNS(null, "id", "OCESSignature");
        } catch (GeneralSecurityException | MarshalException | XMLSignatureException e) {
            throw new PKIException("Signing failed", e);
        }
    }

    /**
     * Validates the ds:Signature of a signed element against the certificate that it carries,
     * and returns that certificate; null when the element is not signed. Throws SecurityException
     * when the signature is invalid or does not cover the element.
     */
    public static X509Certificate validate(Element signed) {
        NodeList signatures = signed.getElementsByTagNameNS(Message.DS, "Signature");
        if (signatures.getLength() == 0) {
            return null;
        }
        X509Certificate signer;
        boolean valid;
        try {
            Element signature = (Element) signatures.item(0);
            String certificate = signature.getElementsByTagNameNS(Message.DS, "X509Certificate").item(0).getTextContent();
            signer = CertificateParser.asCertificate(XmlUtil.fromBase64(certificate));
            signed.setIdAttributeNS(null, "id", true);
            DOMValidateContext context = new DOMValidateContext(signer.getPublicKey(), signature);
            XMLSignature xmlSignature = FACTORY.unmarshalXMLSignature(context);
            valid = xmlSignature.validate(context);
            for (Object reference : xmlSignature.getSignedInfo().getReferences()) {
                valid &= ("#" + signed.getAttribute("id")).equals(((Reference) reference).getURI());
            }
        } catch (MarshalException | XMLSignatureException | RuntimeException e) {
            throw new SecurityException("Unreadable signature", e);
        }
        if (!valid) {
            throw new SecurityException("The signature of " + signed.getAttribute("id") + " is invalid");
        }
        return signer;
    }

    private static Element findById(Document doc, String id, String idAttribute) {
        NodeList elements = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (id.equals(element.getAttributeNS(null, idAttribute))) {
                element.setIdAttributeNS(null, idAttribute, true);
                return element;
            }
        }
        throw new PKIException("No element has " + idAttribute + "=" + id);
    }
}
