// Stand-in for the dk.ralvavex.seal library, which can't be had here: builds and reads DGWS messages with the JDK.
package dk.ralvavex.seal.model;

import dk.ralvavex.seal.xml.XmlUtil;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A SOSI ID card: the saml:Assertion with id "IDCard". A system card has no user info.
 */
public class IDCard {
    public static final String ID = "IDCard";

    private final String version;
    private final String idCardType;
    private final String idCardID;
    private final AuthenticationLevel authenticationLevel;
    private final String issuer;
    private final SystemInfo systemInfo;
    private final UserInfo userInfo;
    private final Date createdDate;
    private final Date expiryDate;
    private final X509Certificate signedByCertificate;

    public IDCard(String version, String idCardType, String idCardID, AuthenticationLevel authenticationLevel,
            String issuer, SystemInfo systemInfo, UserInfo userInfo, Date createdDate, Date expiryDate,
            X509Certificate signedByCertificate) {
        this.version = version;
        this.idCardType = idCardType;
        this.idCardID = idCardID;
        this.authenticationLevel = authenticationLevel;
        this.issuer = issuer;
        this.systemInfo = systemInfo;
        this.userInfo = userInfo;
        this.createdDate = createdDate;
        this.expiryDate = expiryDate;
        this.signedByCertificate = signedByCertificate;
    }

    public String getVersion() {
        return version;
    }

    public String getIDCardType() {
        return idCardType;
    }

    public AuthenticationLevel getAuthenticationLevel() {
        return authenticationLevel;
    }

    public SystemInfo getSystemInfo() {
        return systemInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    /** The certificate whose key signed the card as it was read, or null for an unsigned card. */
    public X509Certificate getSignedByCertificate() {
        return signedByCertificate;
    }

    void appendTo(Element parent) {
        Element assertion = Message.add(parent, Message.SAML, "saml:Assertion", null);
        assertion.setAttributeNS(null, "id", ID);
        assertion.setAttributeNS(null, "IssueInstant", XmlUtil.formatDateTime(createdDate));
        assertion.setAttributeNS(null, "Version", "2.0");
        Message.add(assertion, Message.SAML, "saml:Issuer", issuer);
        Element conditions = Message.add(assertion, Message.SAML, "saml:Conditions", null);
        conditions.setAttributeNS(null, "NotBefore", XmlUtil.formatDateTime(createdDate));
        conditions.setAttributeNS(null, "NotOnOrAfter", XmlUtil.formatDateTime(expiryDate));

        Element statement = statement(assertion, "IDCardData");
        attribute(statement, "sosi:IDCardID", idCardID);
        attribute(statement, "sosi:IDCardVersion", version);
        attribute(statement, "sosi:IDCardType", idCardType);
        attribute(statement, "sosi:AuthenticationLevel", "" + authenticationLevel.getLevel());
        if (userInfo != null) {
            statement = statement(assertion, "UserLog");
            attribute(statement, "medcom:UserCivilRegistrationNumber", userInfo.cpr);
            attribute(statement, "medcom:UserGivenName", userInfo.givenName);
            attribute(statement, "medcom:UserSurName", userInfo.surName);
            attribute(statement, "medcom:UserEmailAddress", userInfo.email);
            attribute(statement, "medcom:UserRole", userInfo.role);
            attribute(statement, "medcom:UserOccupation", userInfo.occupation);
            attribute(statement, "medcom:UserAuthorizationCode", userInfo.authorizationCode);
        }
        statement = statement(assertion, "SystemLog");
        CareProvider careProvider = systemInfo.getCareProvider();
        attribute(statement, "medcom:ITSystemName", systemInfo.itSystemName);
        attribute(statement, "medcom:CareProviderID", careProvider.getID()).setAttributeNS(null, "NameFormat", careProvider.type);
        attribute(statement, "medcom:CareProviderName", careProvider.orgName);
    }

    private static Element statement(Element assertion, String id) {
        Element statement = Message.add(assertion, Message.SAML, "saml:AttributeStatement", null);
        statement.setAttributeNS(null, "id", id);
        return statement;
    }

    private static Element attribute(Element statement, String name, String value) {
        Element attribute = Message.add(statement, Message.SAML, "saml:Attribute", null);
        attribute.setAttributeNS(null, "Name", name);
        Message.add(attribute, Message.SAML, "saml:AttributeValue", value == null ? "" : value);
        return attribute;
    }

    /**
     * Reads an assertion. Throws IllegalArgumentException for a card that is not of the given
     * DGWS version, of an unknown type, or without level or validity; SecurityException for an
     * invalid signature.
     */
    public static IDCard parse(Element assertion, String dgwsVersion) {
        Map<String, String> values = new HashMap<>();
        String careProviderType = null;
        NodeList attributes = assertion.getElementsByTagNameNS(Message.SAML, "Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element attribute = (Element) attributes.item(i);
            values.put(attribute.getAttribute("Name"), attribute.getTextContent().trim());
            if (attribute.hasAttribute("NameFormat")) {
                careProviderType = attribute.getAttribute("NameFormat");
            }
        }
        String version = values.get("sosi:IDCardVersion");
        if (!dgwsVersion.equals(version)) {
            throw new IllegalArgumentException("Unknown ID card version: " + version);
        }
        String type = values.get("sosi:IDCardType");
        if (!"user".equals(type) && !"system".equals(type)) {
            throw new IllegalArgumentException("Unknown ID card type: " + type);
        }
        AuthenticationLevel level = new AuthenticationLevel(Integer.parseInt(values.get("sosi:AuthenticationLevel")));
        Element conditions = (Element) assertion.getElementsByTagNameNS(Message.SAML, "Conditions").item(0);
        if (conditions == null) {
            throw new IllegalArgumentException("The ID card has no Conditions");
        }
        UserInfo userInfo = null;
        if (values.containsKey("medcom:UserCivilRegistrationNumber")) {
            userInfo = new UserInfo(values.get("medcom:UserCivilRegistrationNumber"), values.get("medcom:UserGivenName"),
                    values.get("medcom:UserSurName"), values.get("medcom:UserEmailAddress"), values.get("medcom:UserRole"),
                    values.get("medcom:UserOccupation"), values.get("medcom:UserAuthorizationCode"));
        }
        CareProvider careProvider = new CareProvider(careProviderType, values.get("medcom:CareProviderID"),
                values.get("medcom:CareProviderName"));
        Element issuer = (Element) assertion.getElementsByTagNameNS(Message.SAML, "Issuer").item(0);
        return new IDCard(version, type, values.get("sosi:IDCardID"), level, issuer == null ? null : issuer.getTextContent(),
                new SystemInfo(careProvider, values.get("medcom:ITSystemName")), userInfo,
                XmlUtil.parseDateTime(conditions.getAttribute("NotBefore")),
                XmlUtil.parseDateTime(conditions.getAttribute("NotOnOrAfter")), SignatureUtil.validate(assertion));
    }
}
