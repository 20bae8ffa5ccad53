/*
 * Builds EF.SOD files in tests: an LDS security object with two data group hashes is signed as CMS
 * by a document signer issued by the NL CSCA and wrapped in application tag 23. The tests check
 * what PkiEfsod reads back, both with and without version info and from raw or Base64 input. A
 * last test shows that null input and a plain certificate are rejected.
 */
package nl.peldarex.pkilib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;

import nl.peldarex.pkilib.emrtd.icao.PkiEfsod;
import nl.peldarex.pkilib.exceptions.InvalidEfsodException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.icao.LDSVersionInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

/**
 * EF.SOD files, an LDS security object signed by a document signer that a CSCA issued.
 */
class EfsodTest {

    private static final TestCertificates PKI = new TestCertificates();

    /**
     * Not a CA, and signed with the NL CSCA key, so it forms a chain under cscaNl.
     */
    private static final X509Certificate DOCUMENT_SIGNER = TestCertificates.certificate("C=NL,CN=Document Signer NL",
            PKI.signerKeys, "C=NL,O=State,CN=CSCA NL", PKI.nlKeys, false);

    @Test
    void efsodWithVersionInfo() throws Exception {
        byte[] dg1Hash = MessageDigest.getInstance("SHA-256").digest("DG1".getBytes());
        PkiEfsod efsod = new PkiEfsod(efsod(new LDSVersionInfo("0108", "040000"), dg1Hash));

        assertEquals(DOCUMENT_SIGNER, efsod.getPkiDocumentSigner().getX509Certificate());
        assertEquals(23, efsod.getFileApplicationTag());
        assertEquals(ICAOObjectIdentifiers.id_icao_ldsSecurityObject.getId(), efsod.getLdsOID());
        assertEquals(NISTObjectIdentifiers.id_sha256.getId(), efsod.getLdsHashAlgorithm());
        assertEquals(1.8, efsod.getLdsVersion());
        // The group ids come back in the order they were written, 1 then 2.
        assertEquals(List.of(1, 2), efsod.getLdsDataGroupHashes().stream().map(hash -> hash.getGroupId()).toList());
        assertArrayEquals(dg1Hash, efsod.getLdsDataGroupHashes().get(0).getDatagroupHash().getOctets());
    }

    @Test
    void base64EfsodWithoutVersionInfo() throws Exception {
        // Without version info the expected version is 1.7, and Base64 input is decoded first.
        PkiEfsod efsod = new PkiEfsod(Base64.encode(efsod(null, new byte[32])));
        assertEquals(1.7, efsod.getLdsVersion());
        assertEquals(DOCUMENT_SIGNER, efsod.getPkiDocumentSigner().getX509Certificate());
    }

    @Test
    void notAnEfsod() {
        // Both null input and a certificate that is not an EF.SOD throw InvalidEfsodException.
        assertThrows(InvalidEfsodException.class, () -> new PkiEfsod(null));
        assertThrows(InvalidEfsodException.class, () -> new PkiEfsod(PKI.cscaNl.getEncoded()));
    }

    private static byte[] efsod(LDSVersionInfo versionInfo, byte[] dg1Hash) throws Exception {
        DataGroupHash[] hashes = {
                new DataGroupHash(1, new DEROctetString(dg1Hash)),
                new DataGroupHash(2, new DEROctetString(new byte[32]))
        };
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
        // The two-argument constructor leaves the version info out of the encoding.
        LDSSecurityObject securityObject = versionInfo == null
                ? new LDSSecurityObject(sha256, hashes) : new LDSSecurityObject(sha256, hashes, versionInfo);
        byte[] signedData = TestCertificates.signedData(ICAOObjectIdentifiers.id_icao_ldsSecurityObject, securityObject.getEncoded(),
                DOCUMENT_SIGNER, PKI.signerKeys.getPrivate(), List.of(DOCUMENT_SIGNER));
        return new DERApplicationSpecific(23, ASN1Primitive.fromByteArray(signedData)).getEncoded();
    }
}
