package nl.peldarex.pkilib.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Hex;

/**
 * Certificate helpers; it is not meant to be instantiated.
 */
public class CertificateUtil {

    private CertificateUtil() {

    }

    /**
     * Reads one X.509 certificate from DER bytes or PEM text.
     */
    public static X509Certificate parseX509Certificate(byte[] rawCertificate) throws CertificateException {
        // A new factory is made on each call. Only the first certificate in the bytes is read.
        // Input that cannot be parsed throws CertificateException, and a null array throws
        // NullPointerException.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(rawCertificate));
    }

    /**
     * Gives the bytes as lowercase hex text, two characters a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        // Example: the bytes 0x0A and 0xFF give "0aff".
        return Hex.toHexString(bytes);
    }
}
