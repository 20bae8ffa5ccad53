/*
 * Builds CRLs with Bouncy Castle, signs them with the NL CSCA key and checks what
 * PkiCertificateRevocationList reads from their DER bytes. One test fills in every optional part
 * and the other leaves all of them out. A separate case shows that bytes which are not a CRL are
 * rejected. The Bouncy Castle provider is registered once before any test runs.
 */
package nl.peldarex.pkilib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.Security;
import java.util.Date;

import nl.peldarex.pkilib.emrtd.certificates.PkiCsca;
import nl.peldarex.pkilib.emrtd.icao.PkiCertificateRevocationList;
import nl.peldarex.pkilib.emrtd.icao.PkiRevokedCertificate;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CRLs with and without revoked entries.
 */
class CertificateRevocationListTest {

    private static final TestCertificates PKI = new TestCertificates();

    // Whole seconds, as a CRL keeps them.
    private static final Date THIS_UPDATE = new Date(System.currentTimeMillis() / 1000 * 1000);

    /**
     * One day later: 86,400,000 ms is 24 hours.
     */
    private static final Date NEXT_UPDATE = new Date(THIS_UPDATE.getTime() + 86_400_000L);

    @Test
    void crlWithRevokedEntries() throws Exception {
        X509v2CRLBuilder builder = builder();
        builder.setNextUpdate(NEXT_UPDATE);
        // Serial 42 is revoked at THIS_UPDATE for keyCompromise, which the wrapper reports as the
        // text KEY_COMPROMISE.
        builder.addCRLEntry(BigInteger.valueOf(42), THIS_UPDATE, CRLReason.keyCompromise);
        builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(7)));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(PKI.nlKeys.getPublic()));
        PkiCertificateRevocationList crl = new PkiCertificateRevocationList(
                builder.build(TestCertificates.signer(PKI.nlKeys.getPrivate())).getEncoded());

        // The builder gets the name as C, O, CN, and the test expects the string in the reverse
        // order.
        assertEquals("CN=CSCA NL,O=State,C=NL", crl.getIssuerX500PrincipalAsString());
        assertEquals(THIS_UPDATE, crl.getThisUpdate());
        assertEquals(NEXT_UPDATE, crl.getNextUpdate());
        assertEquals(BigInteger.valueOf(7), crl.getNumber());
        assertEquals(new PkiCsca(PKI.cscaNl).getSubjectKeyIdentifier(), crl.getAuthorityKeyIdentifier());
        PkiRevokedCertificate revoked = crl.getPkiRevokedCertificates().get(0);
        assertEquals(BigInteger.valueOf(42), revoked.getSerialNumber());
        assertEquals(THIS_UPDATE, revoked.getRevocationDate());
        assertEquals("KEY_COMPROMISE", revoked.getRevocationReason());
    }

    @Test
    void crlWithoutEntriesOrExtensions() throws Exception {
        PkiCertificateRevocationList crl = new PkiCertificateRevocationList(
                builder().build(TestCertificates.signer(PKI.nlKeys.getPrivate())).getEncoded());
        assertTrue(crl.getPkiRevokedCertificates().isEmpty());
        assertNull(crl.getNumber());
        assertNull(crl.getAuthorityKeyIdentifier());
        assertNull(crl.getNextUpdate());

        // Three bytes are not a CRL, and the constructor throws InvalidCertificateException.
        assertThrows(InvalidCertificateException.class, () -> new PkiCertificateRevocationList(new byte[] {1, 2, 3}));
    }

    @BeforeAll
    static void registerBouncyCastle() {
        // The CRL class parses with the provider named "BC" and leaves registering it to its caller.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Sets only the issuer and the this-update time, so a CRL built straight from it has no
     * entries, no next update and no extensions, which is what crlWithoutEntriesOrExtensions
     * relies on.
     */
    private static X509v2CRLBuilder builder() {
        return new X509v2CRLBuilder(new X500Name("C=NL,O=State,CN=CSCA NL"), THIS_UPDATE);
    }
}
