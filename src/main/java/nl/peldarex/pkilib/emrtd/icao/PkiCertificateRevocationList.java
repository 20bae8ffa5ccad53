package nl.peldarex.pkilib.emrtd.icao;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.pkilib.util.CertificateUtil;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * The PkiCertificateRevocationList is the full implementation of a certificate revocation list (CRL)
 * that is used in PKI structures.
 *
 */
public class PkiCertificateRevocationList
{
    private X509CRL x509Crl;

    /**
     * Parses an encoded CRL. Parsing needs the BouncyCastle provider registered as "BC", otherwise
     * NoSuchProviderException is thrown.
     */
    public PkiCertificateRevocationList(byte[] rawCrl) throws InvalidCertificateException
    {
        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            this.x509Crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(rawCrl));
        }
        catch (CRLException | CertificateException | NoSuchProviderException ce)
        {
          // All parse and provider failures become InvalidCertificateException carrying only the
          // original message, so callers handle a single exception type.
          throw new InvalidCertificateException(ce.getMessage());
        }
    }

    public X509CRL getX509CRL(){
        return this.x509Crl;
    }

    /**
     * Return the IssuerDN field of this CRL.
     *
     * @return The IssuerDN of this CRL.
     */
    public Principal getIssuerDN(){
        return x509Crl.getIssuerDN();
    }

    public String getIssuerDNAsString() { return x509Crl.getIssuerDN().getName(); }

    /**
     * Return an X500Principal representing the Issuer field of this CRL.
     *
     * @return The IssuerX500Principal of this CRL.
     */
    public X500Principal getIssuerX500Principal(){ return x509Crl.getIssuerX500Principal(); }

    public String getIssuerX500PrincipalAsString()
    {
        return x509Crl.getIssuerX500Principal().getName();
    }



    /**
     * Returns a X509v2CRL NextUpdate field.
     *
     * @return The NextUpdate of this X509v2CRL (could be an optional)
     */
    public Date getNextUpdate() {
        return x509Crl.getNextUpdate();
    }

    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return x509Crl.getRevokedCertificates();
    }

    /**
     * Return the SignatureAlgorithm field of this CRL.
     *
     * @return The SignatureAlgorithm of this CRL.
     */
    public String getSigAlgName(){
        return x509Crl.getSigAlgName();
    }

    /**
     * Return the SignatureAlgorithm Object Identifier
     *
     * @return a string containing numbers and periods of the OID
     */
    public String getSigAlgOID(){
        return x509Crl.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return x509Crl.getSigAlgParams();
    }

    /**
     * Return the Signature field of this CRL.
     *
     * @return The Signature of this CRL.
     */
    public byte[] getSignature() {
        return x509Crl.getSignature();
    }

    /**
     * Returns null when the CRL has no authority key identifier extension; otherwise the key
     * identifier bytes rendered as hex.
     */
    public String getAuthorityKeyIdentifier() {

        ASN1OctetString octetString = this.getASN1OctetStringFromExtensionOid(Extension.authorityKeyIdentifier.getId());
        if (octetString == null) {
            return null;
        }

        AuthorityKeyIdentifier auth = AuthorityKeyIdentifier.getInstance(octetString.getOctets());
        return CertificateUtil.bytesToHex(auth.getKeyIdentifier());

    }

    private ASN1OctetString getASN1OctetStringFromExtensionOid(final String oid) {
        // getExtensionValue returns the DER-wrapped octet string, which is unwrapped once more
        // before AuthorityKeyIdentifier can parse it.
        byte[] extensionValue = x509Crl.getExtensionValue(oid);
        return ASN1OctetString.getInstance(extensionValue);
    }

    /**
     * Returns the tbsCertList of the CRL.
     * @return the tbsCertList of the CRL.
     */

    public byte[] getTBSCertList() throws CRLException {
        return x509Crl.getTBSCertList();
    }
    /**
     * Returns a X509v2CRL ThisUpdate field.
     *
     * @return The thisUpdate of this X509v2CRL
     */
    public Date getThisUpdate() {
        return x509Crl.getThisUpdate();
    }

    /**
     * Return the X509v2CRL version
     *
     * @return The versionNumber, if no values has been given, the version will be 1. Version 2 means
     *         that extensions fields have been added.
     */
    public int getVersion() {
        return x509Crl.getVersion();
    }

    /**
     * Returns null when the CRL carries no CRL number extension, so callers must handle an absent
     * number.
     */
    public BigInteger getNumber() throws InvalidCertificateException {

        // The CRL number extension value is wrapped in an octet string
        byte[] crlNumEnc = x509Crl.getExtensionValue(Extension.cRLNumber.getId());
        BigInteger crlNum = null;

        try {
            if( crlNumEnc != null ) {
                // Strips the outer octet string so CRLNumber sees the bare INTEGER.
                ASN1Object derCrlNum = X509ExtensionUtil.fromExtensionValue(crlNumEnc);
                crlNum = CRLNumber.getInstance(derCrlNum).getCRLNumber();
            }
            return crlNum;
        }
        catch (IOException ioe) {
            // The IOException is dropped and replaced by a fixed message.
            throw new InvalidCertificateException("Can't get number of CRL");
        }
    }

    /**
     * Never returns null: a CRL without revoked entries yields an empty list, unlike
     * getRevokedCertificates, which may return null.
     */
    public List<PkiRevokedCertificate> getPkiRevokedCertificates(){
        List<PkiRevokedCertificate> revokedCertificates = new ArrayList<>();

        // X509CRL returns null, not an empty set, when nothing is revoked, so the loop is guarded.
        if (x509Crl.getRevokedCertificates() != null) {
            for (X509CRLEntry entry : x509Crl.getRevokedCertificates()) {
                revokedCertificates.add(new PkiRevokedCertificate(entry));
            }
        }
        return revokedCertificates;
    }
}
