/*
 * Builds a PkiCertificate subtype from a type key and one of three input forms: an
 * X509Certificate, a Base64 string or raw bytes. The key "csca" yields a PkiCsca and
 * "documentsigner" yields a PkiDocumentSigner. Any other key raises
 * InvalidFactoryArgumentException. The class holds no state, and its private constructor keeps it
 * from being instantiated.
 */
package nl.peldarex.pkilib.factories;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import nl.peldarex.pkilib.emrtd.certificates.PkiCertificate;
import nl.peldarex.pkilib.emrtd.certificates.PkiCsca;
import nl.peldarex.pkilib.emrtd.certificates.PkiDocumentSigner;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.pkilib.exceptions.InvalidFactoryArgumentException;

public class CertificateFactory {
    
    private CertificateFactory() {
        
    }
    
    public static PkiCertificate createCertificate(String type, X509Certificate certificate) throws InvalidCertificateException, InvalidFactoryArgumentException {
        // Matching is exact and case-sensitive, so "CSCA" falls to the default branch; a null type
        // throws NullPointerException from the String switch.
        switch (type) {
            case "csca":
                return new PkiCsca(certificate);
            case "documentsigner":
                return new PkiDocumentSigner(certificate);
            default:
                throw new InvalidFactoryArgumentException("Given type " + type + " is not defined in createCertificate.");
        }
    }
    
    /**
     * Same dispatch as the X509Certificate overload; turning the text into a certificate is left
     * to the chosen constructor.
     */
    public static PkiCertificate createCertificate(String type, String base64) throws InvalidCertificateException, InvalidFactoryArgumentException, CertificateException {
        switch (type) {
            case "csca":
                return new PkiCsca(base64);
            case "documentsigner":
                return new PkiDocumentSigner(base64);
            default:
                throw new InvalidFactoryArgumentException("Given type " + type + " is not defined in createCertificate.");
        }
    }
    
    public static PkiCertificate createCertificate(String type, byte[] binary) throws InvalidCertificateException, InvalidFactoryArgumentException, CertificateException {
        switch (type) {
            case "csca":
                return new PkiCsca(binary);
            case "documentsigner":
                return new PkiDocumentSigner(binary);
            default:
                throw new InvalidFactoryArgumentException("Given type " + type + " is not defined in createCertificate.");
        }
    }
}
