/*
 * Checks the certificate wrappers and CertificateFactory against the small PKI in
 * TestCertificates. The same certificate is read from PEM, DER and Base64 input, and the test
 * expects all of these to be equal. Further tests cover which type names the factory accepts and
 * that a document signer refuses a self-signed certificate. The rest check the signature and link
 * tests, and the names, key identifiers, thumbprint and extensions that the wrappers give.
 */
package nl.peldarex.pkilib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.MessageDigest;

import nl.peldarex.pkilib.emrtd.certificates.PkiCertificate;
import nl.peldarex.pkilib.emrtd.certificates.PkiCsca;
import nl.peldarex.pkilib.emrtd.certificates.PkiDocumentSigner;
import nl.peldarex.pkilib.emrtd.certificates.PkiMasterListSigner;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.pkilib.exceptions.InvalidFactoryArgumentException;
import nl.peldarex.pkilib.exceptions.NoCountryNameFoundException;
import nl.peldarex.pkilib.exceptions.UnparsableOidException;
import nl.peldarex.pkilib.factories.CertificateFactory;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/**
 * The certificate classes, their factory, and the checks and fields they give.
 */
class CertificatesTest {

    private static final TestCertificates PKI = new TestCertificates();

    @Test
    void certificatesFromEachForm() throws Exception {
        PkiCsca csca = new PkiCsca(PKI.cscaNl);
        byte[] pem = csca.getBytesFromX509Certificate();
        assertTrue(new String(pem).startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertEquals(csca, new PkiCsca(pem));
        assertEquals(csca, new PkiCsca(PKI.cscaNl.getEncoded()));
        // A Base64 string of the DER bytes gives a certificate equal to the one parsed from the
        // DER bytes.
        assertEquals(csca, new PkiCsca(Base64.toBase64String(PKI.cscaNl.getEncoded())));
        assertEquals(PKI.mlSigner, new PkiMasterListSigner(PKI.mlSigner.getEncoded()).getX509Certificate());

        assertInstanceOf(PkiCsca.class, CertificateFactory.createCertificate("csca", PKI.cscaNl));
        assertInstanceOf(PkiDocumentSigner.class, CertificateFactory.createCertificate("documentsigner", PKI.mlSigner.getEncoded()));
        assertThrows(InvalidFactoryArgumentException.class,
                () -> CertificateFactory.createCertificate("CSCA", Base64.toBase64String(PKI.cscaNl.getEncoded())));
    }

    @Test
    void documentSignerRefusesSelfSigned() {
        assertThrows(InvalidCertificateException.class, () -> new PkiDocumentSigner(PKI.cscaNl));
        assertThrows(InvalidCertificateException.class, () -> new PkiDocumentSigner(PKI.cscaNl.getEncoded()));
    }

    @Test
    void signaturesSelfSignedAndLinkCertificates() throws Exception {
        PkiCertificate csca = new PkiCsca(PKI.cscaNl);
        PkiCertificate link = new PkiCsca(PKI.linkNl);
        PkiCertificate signer = new PkiMasterListSigner(PKI.mlSigner);

        assertTrue(signer.isSignedBy(csca));
        // The ML signer is signed with the NL key, so the DE CSCA did not sign it.
        assertFalse(signer.isSignedBy(new PkiCsca(PKI.cscaDe)));
        assertTrue(csca.hasSigned(link));
        // A null issuer throws InvalidCertificateException and does not return false.
        assertThrows(InvalidCertificateException.class, () -> signer.isSignedBy(null));

        assertTrue(csca.isSelfSigned());
        // The link certificate has the same subject and issuer name but is signed with the old NL
        // key, so matching names alone do not make a certificate self-signed.
        assertFalse(link.isSelfSigned());
        assertTrue(link.isLinkCertificate());
        assertFalse(csca.isLinkCertificate());
        // Issued, but without basic constraints.
        assertFalse(signer.isLinkCertificate());
    }

    @Test
    void namesKeyIdentifiersAndExtensions() throws Exception {
        PkiCertificate csca = new PkiCsca(PKI.cscaNl);
        PkiCertificate signer = new PkiMasterListSigner(PKI.mlSigner);

        assertEquals("NL", signer.getCountryName());
        assertThrows(NoCountryNameFoundException.class, () -> new PkiCsca(PKI.cscaNone).getCountryName());
        assertEquals("ML Signer NL", signer.getCommonName());

        // 40 hex characters are 20 bytes, the size of the SHA-1 based key identifier that
        // JcaX509ExtensionUtils makes.
        assertEquals(40, csca.getSubjectKeyIdentifier().length());
        assertEquals(csca.getSubjectKeyIdentifier(), signer.getAuthorityKeyIdentifier());
        // The thumbprint is the lowercase hex SHA-1 of the whole DER encoding.
        assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(PKI.cscaNl.getEncoded())), csca.getThumbprint());

        assertTrue(BasicConstraints.getInstance(csca.getAsn1OctetsFromOid(Extension.basicConstraints)).isCA());
        // The ML signer was made without basic constraints, so asking for that extension throws
        // UnparsableOidException.
        assertThrows(UnparsableOidException.class, () -> signer.getAsn1OctetsFromOid(Extension.basicConstraints));
    }
}
