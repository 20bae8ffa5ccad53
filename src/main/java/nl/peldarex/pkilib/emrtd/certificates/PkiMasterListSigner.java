package nl.peldarex.pkilib.emrtd.certificates;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import nl.peldarex.pkilib.exceptions.InvalidCertificateException;

/**
 * The Master List Signer is the national certificate used for the PKI hierarchies that supports the Electronic
 * Machine Readable Travel Documents (eMRTDs). These eMRTDs include ePassports, eVisas, eID cards and eResidence cards.
 * It is used for signing the Master List. This PkiMasterListSigner
 * class is the implementation of the Master List Signer certificate within this library.
 */
public class PkiMasterListSigner extends PkiCertificate
{
    /**
     * No signer-specific checks are added; unlike PkiDocumentSigner, a self-signed certificate is
     * accepted here.
     */
    public PkiMasterListSigner(X509Certificate x509Certificate) throws InvalidCertificateException
    {
        super(x509Certificate);
    }

    /**
     * DER bytes are parsed by the superclass; a bad encoding raises CertificateException.
     */
    public PkiMasterListSigner(byte[] rawCertificate) throws CertificateException, InvalidCertificateException
    {
        super(rawCertificate);
    }

    /**
     * Base64 text is decoded and parsed by the superclass with the same checks as the other
     * constructors.
     */
    public PkiMasterListSigner(String base64EncodedCertificate) throws CertificateException, InvalidCertificateException
    {
        super(base64EncodedCertificate);
    }
}
