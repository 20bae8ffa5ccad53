package nl.peldarex.pkilib.emrtd.certificates;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import nl.peldarex.pkilib.exceptions.InvalidCertificateException;

/**
 * The Country Signing Certificate Authority certificate, or CSCA in short, is the national certificate used for the PKI
 * hierarchies that supports the Electronic Machine Readable Travel Documents (eMRTDs). These eMRTDs include ePassports,
 * eVisas, eID cards and eResidence cards. This PkiCsca class is the implementation of the CSCA certificate within this library.
 */
public class PkiCsca extends PkiCertificate
{
    /**
     * Wraps an already parsed certificate; every check lives in PkiCertificate, this class adds no
     * CSCA-specific rule.
     */
    public PkiCsca(X509Certificate x509Certificate) throws InvalidCertificateException
    {
        super(x509Certificate);
    }

    /**
     * Parses DER bytes through the superclass, so a malformed encoding surfaces as
     * CertificateException.
     */
    public PkiCsca(byte[] rawCertificate) throws CertificateException, InvalidCertificateException
    {
        super(rawCertificate);
    }

    /**
     * Same as the byte constructor, but the input is base64 text decoded by the superclass.
     */
    public PkiCsca(String base64EncodedCertificate) throws CertificateException, InvalidCertificateException
    {
        super(base64EncodedCertificate);
    }
}
