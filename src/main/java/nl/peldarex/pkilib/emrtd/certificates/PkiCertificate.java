/*
 * Wraps a parsed X.509 certificate and, on construction, decodes its to-be-signed part and a fixed
 * set of standard, ICAO and Netscape extensions into fields that Lombok exposes through getters.
 * Each constructor funnels into the X509Certificate one, which calls initializeCertificate exactly
 * once. Later methods mostly read the stored certificate directly instead of those fields. The
 * signature checks in isSignedBy, hasSigned, isSelfSigned and isLinkCertificate verify through the
 * "BC" provider that the static block registers. Other methods derive key identifiers, DN
 * attributes, a SHA-1 thumbprint and a PEM encoding from the same certificate.
 */
package nl.peldarex.pkilib.emrtd.certificates;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.management.AttributeNotFoundException;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.xml.bind.DatatypeConverter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.pkilib.exceptions.NoCountryNameFoundException;
import nl.peldarex.pkilib.exceptions.UnparsableOidException;
import nl.peldarex.pkilib.util.CertificateUtil;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.PolicyMappings;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of a PKI certificate.
 */
@Getter
@EqualsAndHashCode
@ToString
public abstract class PkiCertificate {

    private Logger log = LoggerFactory.getLogger(PkiCertificate.class);

    static {
        // Runs once per class load. It puts Bouncy Castle first in the provider list only if no
        // "BC" provider exists yet, so the verify(key, "BC") calls below can find it and repeated
        // loading adds no duplicate.
        if (Security.getProvider("BC") == null) {
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
    }

    /**
     * The certificate everything else is read from. It is set before initializeCertificate runs
     * and never reassigned.
     */
    private X509Certificate x509Certificate;

    /**
     * Parsed from getTBSCertificate() so that extensions can be read as Bouncy Castle ASN.1
     * objects.
     */
    private TBSCertificate toBeSignedCertificate;

    /**
     * May be null when the to-be-signed part carries no extensions.
     */
    private Extensions certificateExtensions;

    private AuthorityKeyIdentifier authorityKeyId;

    /**
     * Lombok generates no getter for this field, because a method named getSubjectKeyIdentifier
     * already exists. That method returns a hex String read straight from the certificate instead.
     */
    private SubjectKeyIdentifier subjectKeyIdentifier;

    /**
     * Holds the JDK key-usage flags in KeyUsage bit order, or null when the certificate has no
     * key-usage extension.
     */
    private boolean[] keyUsages;

    private PrivateKeyUsagePeriod privateKeyUsagePeriod;

    private CertificatePolicies certificatePolicies;

    private PolicyMappings policyMappings;

    private GeneralNames subjectAlternativeName;

    private GeneralNames issuerAlternativeName;

    private SubjectDirectoryAttributes subjectDirectoryAttributes;

    private BasicConstraints basicConstraints;

    private NameConstraints nameConstraints;

    private PolicyConstraints policyConstraints;

    private ExtendedKeyUsage extendedKeyUsage;

    private CRLDistPoint crlDistributionPoints;

    private ASN1Boolean inhibitAnyPolicyExtension;

    private CRLDistPoint freshestCRLExtension;

    private AuthorityInformationAccess authorityInformationAccessExtension;

    private AuthorityInformationAccess subjectInformationAccessExtension;

    private ASN1OctetString nameChangeKeyRollover;

    /**
     * Filled from the extension with OID 2.23.136.1.1.6.2, parsed as a sequence.
     */
    private ASN1Sequence documentType;

    private ASN1OctetString netscapeCertificateType;

    /**
     * Every other constructor ends here, so parsing happens once per instance. A corrupt
     * to-be-signed part surfaces as InvalidCertificateException.
     */
    public PkiCertificate(X509Certificate x509Certificate) throws InvalidCertificateException {
        this.x509Certificate = x509Certificate;
        initializeCertificate();
    }

    public PkiCertificate(byte[] rawCertificate) throws CertificateException, InvalidCertificateException {
        this(CertificateUtil.parseX509Certificate(rawCertificate));
    }

    /**
     * The input is decoded from Base64 to DER bytes, then parsed by CertificateUtil into an
     * X509Certificate.
     */
    public PkiCertificate(String base64EncodedCertificate) throws CertificateException, InvalidCertificateException {
        this(Base64.decode(base64EncodedCertificate));
    }

    private void initializeCertificate() throws InvalidCertificateException {
        try {
            // Only this block is fatal. A failure while reading or parsing the to-be-signed
            // structure aborts construction, and everything after it is best effort.
            byte[] tbsCertificate = x509Certificate.getTBSCertificate();
            toBeSignedCertificate = TBSCertificate.getInstance(tbsCertificate);
            certificateExtensions = toBeSignedCertificate.getExtensions();
        } catch (Exception ex) {
            throw new InvalidCertificateException("PkiCertificate could not be parsed, TBSCertificate component was corrupt or wrongly formatted.");
        }

        //Get Extensions
        authorityKeyId = AuthorityKeyIdentifier.fromExtensions(certificateExtensions);
        subjectKeyIdentifier = SubjectKeyIdentifier.fromExtensions(certificateExtensions);
        // Reads the flags from the JDK certificate, not from certificateExtensions.
        keyUsages = x509Certificate.getKeyUsage();
        certificatePolicies = CertificatePolicies.fromExtensions(certificateExtensions);
        subjectAlternativeName = GeneralNames.fromExtensions(certificateExtensions, Extension.subjectAlternativeName);
        issuerAlternativeName = GeneralNames.fromExtensions(certificateExtensions, Extension.issuerAlternativeName);
        basicConstraints = BasicConstraints.fromExtensions(certificateExtensions);
        policyConstraints = PolicyConstraints.fromExtensions(certificateExtensions);
        extendedKeyUsage = ExtendedKeyUsage.fromExtensions(certificateExtensions);
        authorityInformationAccessExtension = AuthorityInformationAccess.fromExtensions(certificateExtensions);
        // Subject Information Access has the same ASN.1 shape as Authority Information Access, so
        // the AIA parser is reused here with the subjectInfoAccess OID.
        subjectInformationAccessExtension = AuthorityInformationAccess.getInstance(Extensions.getExtensionParsedValue(certificateExtensions, Extension.subjectInfoAccess));

        try {
            // Each of the following extensions sits in its own try block, so one missing or
            // malformed extension only leaves its own field null. An absent extension makes
            // tryFindExtension return null. Whatever getInstance then does with that null, the
            // field ends up null, because a thrown exception is caught and only logged at debug
            // level.
            privateKeyUsagePeriod = PrivateKeyUsagePeriod.getInstance(this.tryFindExtension(Extension.privateKeyUsagePeriod));

        } catch (Exception ex) {
            log.debug("PrivateKeyUsagePeriod not found, continuing...");
        }

        try {
            subjectDirectoryAttributes = SubjectDirectoryAttributes.getInstance(this.tryFindExtension(Extension.subjectDirectoryAttributes));

        } catch (Exception ex) {
            log.debug("SubjectDirectoryAttributes not found, continuing...");
        }
        try {
            nameConstraints = NameConstraints.getInstance(this.tryFindExtension(Extension.nameConstraints));

        } catch (Exception ex) {
            log.debug("NameConstraints not found, continuing...");
        }

        try {
            policyMappings = PolicyMappings.getInstance(this.tryFindExtension(Extension.policyMappings));

        } catch (Exception ex) {
            log.debug("PolicyMappings not found, continuing...");
        }

        try {
            crlDistributionPoints = CRLDistPoint.getInstance(this.tryFindExtension(Extension.cRLDistributionPoints));

        } catch (Exception ex) {
            log.debug("CRLDistPoint not found, continuing...");
        }

        try {
            inhibitAnyPolicyExtension = ASN1Boolean.getInstance(this.tryFindExtension(Extension.inhibitAnyPolicy));

        } catch (Exception ex) {
            log.debug("InhibitAnyPolicyExtension not found, continuing...");
        }

        try {
            freshestCRLExtension = CRLDistPoint.getInstance(this.tryFindExtension(Extension.freshestCRL));

        } catch (Exception ex) {
            log.debug("FreshestCRLExtension not found, continuing...");
        }

        try {
            nameChangeKeyRollover = ASN1OctetString.getInstance(this.tryFindExtension(ICAOObjectIdentifiers.id_icao_extensions_namechangekeyrollover));

        } catch (Exception ex) {
            log.debug("NameChangeKeyRollover not found, continuing...");
        }

        try {
            documentType = ASN1Sequence.getInstance(this.tryFindExtension("2.23.136.1.1.6.2"));

        } catch (Exception ex) {
            log.debug("DocumentType not found, continuing...");
        }
        
        try {
            netscapeCertificateType = ASN1OctetString.getInstance(this.tryFindExtension(MiscObjectIdentifiers.netscapeCertType));

        } catch (Exception ex) {
            log.debug("NetscapeCertificateType not found, continuing...");
        }
    }

    /**
     * Both overloads turn every parse failure into null instead of an exception, which lets
     * initializeCertificate treat "absent" and "unparsable" the same way.
     */
    private byte[] tryFindExtension(ASN1ObjectIdentifier oid) {
        return this.tryFindExtension(oid.toString());

    }

    private byte[] tryFindExtension(String oid) {
        try {
            return getAsn1OctetsFromOid(oid);
        } catch (UnparsableOidException ex) {
            return null;
        }
    }
    
    /**
     * Confirms if this Pki Certificate is signed by the provided Pki Cert
     *
     * @param issuerPkiCertificate The Pki Certificate of which to verify the signature
     * @return true if signed, false if not signed
     */
    public final boolean isSignedBy(PkiCertificate issuerPkiCertificate) throws InvalidCertificateException {
        // A null issuer is rejected with an exception rather than reported as false.
        if (issuerPkiCertificate == null) {
            throw new InvalidCertificateException("Issuer is not provided.");
        }
        return this.isSignedBy(this.x509Certificate, issuerPkiCertificate.getX509Certificate());
    }

    /**
     * Confirms if the provided Pki Certificate was signed by this Pki Cert.
     *
     * @param subjectPkiCertificate The Pki Certificate to check
     * @return true if signed, false if not signed
     */
    public final boolean hasSigned(PkiCertificate subjectPkiCertificate) throws InvalidCertificateException {
        if (subjectPkiCertificate == null) {
            throw new InvalidCertificateException("Subject is not provided.");
        }
        // The argument order is reversed compared with the public isSignedBy. The given
        // certificate is the subject, and this one supplies the issuer key.
        return this.isSignedBy(subjectPkiCertificate.getX509Certificate(), this.x509Certificate);
    }

    /**
     * Verifies the subject's signature with the issuer's public key through the "BC" provider. A
     * successful verify returns true. The exceptions listed in the first catch, including
     * NullPointerException, are read as "not signed by this issuer" and give false. Any other
     * exception is rethrown as InvalidCertificateException.
     */
    private boolean isSignedBy(X509Certificate subject, X509Certificate issuer)
            throws InvalidCertificateException {
        if (subject == null || issuer == null) {
            throw new InvalidCertificateException("Subject or issuer is not provided.");
        }
        try {
            subject.verify(issuer.getPublicKey(), "BC");
            this.log.debug("Subject {} was signed by the given Issuer {}", subject.getSubjectDN().getName(), issuer.getIssuerDN().getName());
            return true;

        } catch (CertificateException | NoSuchAlgorithmException | NullPointerException | InvalidKeyException | NoSuchProviderException | SignatureException ex) {

            this.log.debug("PkiCertificate was not signed by provided issuer. Ex: {}", ex.getMessage());
            //Exception thrown means different signing certificate
        } catch (Exception ex) {
            throw new InvalidCertificateException("PkiCertificate could not be validated if it is signed by the specific issuer. Details: " + ex.getMessage());
        }

        return false;
    }

    public String getSubjectKeyIdentifier() {
        // Returns the key identifier as hex, or null when the extension is absent.
        // getExtensionValue yields the DER OCTET STRING wrapper around the extension value.
        // getOctets unwraps it to the inner encoding that SubjectKeyIdentifier.getInstance parses.
        ASN1OctetString octetString = getASN1OctetStringFromExtensionOid(Extension.subjectKeyIdentifier.getId());
        if (octetString == null) {
            return null;
        }
        SubjectKeyIdentifier subject = SubjectKeyIdentifier.getInstance(octetString.getOctets());
        return CertificateUtil.bytesToHex(subject.getKeyIdentifier());
    }

    public String getAuthorityKeyIdentifier() {
        // Works the same way as getSubjectKeyIdentifier, but returns only the keyIdentifier field
        // of the authority key identifier. The issuer name and serial number parts are ignored.
        ASN1OctetString octetString = getASN1OctetStringFromExtensionOid(Extension.authorityKeyIdentifier.getId());
        if (octetString == null) {
            return null;
        }
        AuthorityKeyIdentifier auth = AuthorityKeyIdentifier.getInstance(octetString.getOctets());
        return CertificateUtil.bytesToHex(auth.getKeyIdentifier());
    }

    private ASN1OctetString getASN1OctetStringFromExtensionOid(String oid) {
        // getExtensionValue returns null when the OID is absent, and the callers above check the
        // result for null.
        byte[] extensionValue = x509Certificate.getExtensionValue(oid);
        return ASN1OctetString.getInstance(extensionValue);
    }

    public Date getNotBefore() {
        return x509Certificate.getNotBefore();
    }

    public Date getNotAfter() {
        return x509Certificate.getNotAfter();
    }

    public String getNameSubjectDN() {
        return x509Certificate.getSubjectDN().getName();
    }

    public String getNameIssuerDN() {
        return x509Certificate.getIssuerDN().getName();
    }
    
    /**
     * Hashes the full DER encoding with SHA-1 and returns it as lowercase hex. The 20-byte digest
     * always gives 40 characters.
     */
    public String getThumbprint() throws InvalidCertificateException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] der = x509Certificate.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            String digestHex = DatatypeConverter.printHexBinary(digest);
            return digestHex.toLowerCase();
        } catch (NoSuchAlgorithmException | CertificateEncodingException ex) {
            throw new InvalidCertificateException(ex.getMessage());
        }

    }

    /**
     * Reads the subject's CN from the certificate passed in, not from this instance. Any failure,
     * including a missing CN, is reported as NoCountryNameFoundException with the cause's message
     * appended.
     */
    public String getCommonNameFromX509(X509Certificate certificate) throws NoCountryNameFoundException {
        if (certificate == null) {
            throw new NoCountryNameFoundException("X509 PkiCertificate is not provided.");
        }
        try {
            X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
            String commonName = this.getAttributeFromX500ByOID(x500name, BCStyle.CN.getId());

            if (commonName == null) {
                throw new NoCountryNameFoundException("Could not find country in the provided X500 Name.");
            }
            return commonName;

        } catch (Exception ex) {
            throw new NoCountryNameFoundException("Could not find country in the provided X500 Name. Details: " + ex.getMessage());
        }
    }

    /**
     * Only the first attribute of each RDN is examined, so extra values in a multi-valued RDN are
     * skipped. The first matching RDN in DN order wins, and its value is returned via toString
     * without RFC 4514 escaping. When nothing matches, it throws rather than returning null.
     */
    private String getAttributeFromX500ByOID(X500Name x500Name, String oid) throws NoCountryNameFoundException {
        if (x500Name == null) {
            throw new NoCountryNameFoundException("X500 Name is not provided.");
        }
        for (RDN rdn : x500Name.getRDNs()) {
            AttributeTypeAndValue attribute = rdn.getFirst();
            String attributeValue = attribute.getValue().toString();
            if (attribute.getType().getId().equals(oid)) {
                return attributeValue;
            }
        }

        throw new NoCountryNameFoundException("Could not find country in the provided X500 Name. Attribute does not exist in DN.");
    }

    /**
     * Parses the DN with the JDK LdapName parser and compares attribute types case-insensitively,
     * so "cn" matches "CN". It returns the value of the first match, in the order getRdns() lists
     * the RDNs.
     */
    private String getAttributeFromDN(String dn, String attribute) throws AttributeNotFoundException, InvalidNameException {

        if (dn == null) {
            throw new InvalidNameException("No DN was provided.");
        }
        if (attribute == null) {
            throw new AttributeNotFoundException("Attribute was not provided.");
        }
        LdapName issuerDN = new LdapName(dn);
        for (Rdn rdn : issuerDN.getRdns()) {
            if (rdn.getType().equalsIgnoreCase(attribute)) {
                return rdn.getValue().toString();
            }
        }
        throw new AttributeNotFoundException("Could not find attribute " + attribute + " in the DN.");
    }
    
    public String getCommonName() {
        try {
            // Takes the first CN RDN of this certificate's subject. When there is no CN, the [0]
            // index throws and the method returns null instead. valueToString escapes special
            // characters, unlike the plain toString used by getAttributeFromX500ByOID.
            X500Name x500name = new JcaX509CertificateHolder(this.x509Certificate).getSubject();

            RDN cn = x500name.getRDNs(BCStyle.CN)[0];
            return IETFUtils.valueToString(cn.getFirst().getValue());
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] getBytesFromX509Certificate() throws CertificateException {
        String cert_begin = "-----BEGIN CERTIFICATE-----\n";
        String end_cert = "-----END CERTIFICATE-----";

        // Builds PEM text from the DER encoding. The Base64 body is cut into lines of at most 64
        // characters, each ending in a newline, and the end marker gets no trailing newline. For
        // example, 1000 DER bytes give 1336 Base64 characters, which makes 20 full lines plus one
        // line of 56.
        byte[] derCert = x509Certificate.getEncoded();
        String base64Cert = new String(Base64.encode(derCert));
        StringBuilder pemBody = new StringBuilder();

        for (int i = 0; i < base64Cert.length(); i += 64) {

            pemBody.append(base64Cert.substring(i, Math.min(i + 64, base64Cert.length())));
            pemBody.append("\n");
        }

        String pemCert = cert_begin + pemBody.toString() + end_cert;
        // Uses the platform default charset. PEM text is pure ASCII, so the bytes are the same
        // under any ASCII-compatible charset.
        return pemCert.getBytes();
    }

    public String getCountryName() throws NoCountryNameFoundException {
        if (x509Certificate == null) {
            throw new NoCountryNameFoundException("X509 PkiCertificate is not provided.");
        }
        try {
            // Reads the C attribute from the subject DN only. Any failure, including an absent
            // country, is rethrown as NoCountryNameFoundException with the cause's message
            // appended.
            X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
            String countryName = this.getCountryName(x500name);

            if (countryName == null) {
                throw new NoCountryNameFoundException("Could not find country in the provided X500 Name.");
            }
            return countryName;

        } catch (Exception ex) {
            throw new NoCountryNameFoundException("Could not find country in the provided X500 Name. Details: " + ex.getMessage());
        }
    }

     private String getCountryName(X500Name x500Name) throws NoCountryNameFoundException {

        // Matches RDNs the same way as getAttributeFromX500ByOID, checking the first attribute of
        // each RDN and returning the first C value found. It throws when no country is present.
        for (RDN rdn : x500Name.getRDNs()) {
            AttributeTypeAndValue attribute = rdn.getFirst();
            String attributeValue = attribute.getValue().toString();
            if (attribute.getType().getId().equals(BCStyle.C.getId())) {
                return attributeValue;
            }
        }
        throw new NoCountryNameFoundException("Could not find country in the provided X500 Name. Attribute does not exist in DN.");
    }

    /**
     * Checks if this certificate was self signed.
     *
     * @return true if self signed, false if not
     */
    public boolean isSelfSigned() throws InvalidCertificateException {
        // Verifies the certificate's signature with its own public key through "BC".
        // SignatureException or InvalidKeyException means the key did not produce the signature,
        // so the result is false. Any other failure, including a null certificate, becomes
        // InvalidCertificateException.
        try {
            if (x509Certificate == null) {
                throw new InvalidCertificateException("Provided certificate is null.");
            }
            PublicKey key = x509Certificate.getPublicKey();
            x509Certificate.verify(key, "BC");
            return true;
        } catch (SignatureException | InvalidKeyException sigEx) {
        } catch (Exception ex) {
            throw new InvalidCertificateException("PkiCertificate could not be validated if it is self signed or not. Details: " + ex.getMessage());
        }
        return false;

    }

    public byte[] getAsn1OctetsFromOid(ASN1ObjectIdentifier oid) throws UnparsableOidException {
        if (oid == null) {
            throw new UnparsableOidException("No OID provided (null).");
        }
        return getAsn1OctetsFromOid(oid.toString());
    }

    /**
     * Returns the inner DER of the extension value, ready for a type-specific getInstance. An
     * absent OID leaves getInstance with null, and the following getOctets call fails. That
     * failure, like any parse error, is reported as UnparsableOidException naming the OID.
     */
    public byte[] getAsn1OctetsFromOid(String oid) throws UnparsableOidException {
        if (x509Certificate == null) {
            throw new UnparsableOidException("PkiCertificate was null.");

        }
        try {
            byte[] extensionValue = x509Certificate.getExtensionValue(oid);
            return ASN1OctetString.getInstance(extensionValue).getOctets();
        } catch (Exception ex) {
            throw new UnparsableOidException("Could not parse data with given OID (" + oid + ") from the X509 PkiCertificate.");

        }
    }

    /**
     * True only when a basic-constraints extension can be read and the certificate does not verify
     * with its own key. The check runs left to right, so isSelfSigned, and the exception it may
     * throw, is reached only when the extension is present.
     */
    public boolean isLinkCertificate() throws InvalidCertificateException {
        return this.tryFindExtension(Extension.basicConstraints) != null && !this.isSelfSigned();
    }

}
