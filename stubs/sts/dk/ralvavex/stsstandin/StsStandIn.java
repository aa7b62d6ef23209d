// Stand-in for the Security Token Service (STS), a server that can't be had here: checks DGWS STS requests and answers them.
package dk.ralvavex.stsstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dk.ralvavex.seal.SOSIFactory;
import dk.ralvavex.seal.model.IDCard;
import dk.ralvavex.seal.model.Request;
import dk.ralvavex.seal.model.SecurityTokenResponse;
import dk.ralvavex.seal.model.SignatureUtil;
import dk.ralvavex.seal.pki.CertificationAuthority;
import dk.ralvavex.seal.pki.CertificationAuthorityFactory;
import dk.ralvavex.seal.pki.DistinguishedName;
import dk.ralvavex.seal.pki.NaiveCertificateStatusChecker;
import dk.ralvavex.seal.pki.PKIException;
import dk.ralvavex.seal.vault.CredentialVaultTestUtil;
import dk.ralvavex.seal.vault.EmptyCredentialVault;
import dk.ralvavex.seal.xml.XmlUtil;
import dk.ralvavex.testtools.server.StsFaultActorValues;
import dk.ralvavex.testtools.server.StsFaultCodeValues;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Properties;

/**
 * Answers each request with a fault from the first check that it fails, in this order: SEAL
 * parsing, signature, level and card type, validity, certificate (test CA, validity, CRL),
 * certificate kind against level (VOCES 3, MOCES 4), CVR form, and for MOCES the CPR registered
 * for the certificate's RID (OCES2) or UUID (OCES3). A request that passes gets a new ID card for
 * the same user and system, signed with the STS's own vault.
 */
public class StsStandIn implements HttpHandler {
    private static final long DAY = 24L * 60 * 60 * 1000;
    /** OCES2 MOCES serial numbers hold the RID after this; OCES3 ones start with this before the UUID. */
    private static final String OCES2_RID = "-RID:";
    private static final String OCES3_UUID = "UI:DK-P:G:";

    private final Properties properties = SignatureUtil.setupCryptoProviderForJVM();
    private final CertificationAuthority ca = CertificationAuthorityFactory.create(properties, "OCES_SYSTEMTEST_CA",
            new NaiveCertificateStatusChecker(properties), CredentialVaultTestUtil.getCertificateCacheForSTSFocesCredentialVault());
    private final Properties cprRegistry = new Properties();
    private final SOSIFactory reader = new SOSIFactory(new EmptyCredentialVault(), properties);
    private final SOSIFactory sts = new SOSIFactory(CredentialVaultTestUtil.getCredentialVaultForSTS(), properties);

    /** Starts on a free port of this machine and returns the STS's URL. */
    public String start() throws IOException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("sts/cpr-registry.properties")) {
            cprRegistry.load(in);
        }
        properties.setProperty("sosi:issuer", "SOSI Test STS");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sts", this);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/sts";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        SecurityTokenResponse response = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body = XmlUtil.node2String(response.serialize2DOMDocument(), false, true).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(response.isFault() ? 500 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    SecurityTokenResponse answer(String xml) {
        Request request;
        try {
            request = reader.deserializeRequest(xml);
        } catch (SecurityException e) {
            return fault(null, StsFaultCodeValues.WST_AUTHENTICATION_BAD_ELEMENTS, e.getMessage(), StsFaultActorValues.SEAL);
        } catch (RuntimeException e) {
            return fault(null, StsFaultCodeValues.WST_REQUEST_FAILED, e.getMessage(), StsFaultActorValues.SEAL);
        }
        IDCard card = request.getIDCard();
        String id = request.getMessageID();
        X509Certificate certificate = card.getSignedByCertificate();
        if (certificate == null) {
            return fault(id, StsFaultCodeValues.WST_AUTHENTICATION_BAD_ELEMENTS, "The ID card is not signed", StsFaultActorValues.SEAL);
        }
        int level = card.getAuthenticationLevel().getLevel();
        if ((level != 3 && level != 4) || (level == 4 && "system".equals(card.getIDCardType()))) {
            return fault(id, StsFaultCodeValues.WST_BAD_REQUEST, "Level " + level + " is not issued for a "
                    + card.getIDCardType() + " card", StsFaultActorValues.STS);
        }
        long validity = card.getExpiryDate().getTime() - card.getCreatedDate().getTime();
        if (validity <= 0 || validity > DAY) {
            return fault(id, StsFaultCodeValues.WST_INVALID_TIME_RANGE, "The validity must be positive and at most 24 hours",
                    StsFaultActorValues.STS);
        }
        try {
            ca.isValid(certificate);
        } catch (PKIException e) {
            return fault(id, StsFaultCodeValues.WST_FAILED_AUTHENTICATION, e.getMessage(), StsFaultActorValues.STS);
        }
        String serial = new DistinguishedName(certificate.getSubjectDN().getName()).getSubjectSerialNumber();
        boolean oces2Moces = serial != null && serial.contains(OCES2_RID);
        boolean moces = oces2Moces || (serial != null && serial.startsWith(OCES3_UUID));
        if (moces != (level == 4)) {
            return fault(id, StsFaultCodeValues.WST_FAILED_AUTHENTICATION,
                    "Level 3 takes a VOCES and level 4 a MOCES certificate", StsFaultActorValues.STS);
        }
        String cvr = card.getSystemInfo().getCareProvider().getID();
        if (cvr == null || !cvr.matches("\\d{8}")) {
            return fault(id, StsFaultCodeValues.WST_FAILED_AUTHENTICATION, "Not a CVR number: " + cvr, StsFaultActorValues.STS);
        }
        if (moces) {
            String key = oces2Moces ? serial.substring(serial.indexOf(OCES2_RID) + OCES2_RID.length())
                    : serial.substring(OCES3_UUID.length());
            String cpr = card.getUserInfo() == null ? null : card.getUserInfo().getCPR();
            if (cpr == null || !cpr.equals(cprRegistry.getProperty(key))) {
                return fault(id, StsFaultCodeValues.WST_FAILED_AUTHENTICATION, "The CPR number is not the certificate's",
                        oces2Moces ? StsFaultActorValues.CVRRIDCPR : StsFaultActorValues.UUIDCPR);
            }
        }
        SecurityTokenResponse response = sts.createNewSecurityTokenResponse(card.getVersion(), id);
        response.setIDCard(new IDCard(card.getVersion(), card.getIDCardType(), XmlUtil.createGUID(), card.getAuthenticationLevel(),
                sts.getIssuer(), card.getSystemInfo(), card.getUserInfo(), card.getCreatedDate(), card.getExpiryDate(), null));
        return response;
    }

    private SecurityTokenResponse fault(String inResponseTo, String code, String message, String actor) {
        SecurityTokenResponse response = sts.createNewSecurityTokenResponse(null, inResponseTo);
        response.setFault(code, message == null ? code : message, actor);
        return response;
    }
}
