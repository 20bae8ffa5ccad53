/*
 * Tests master lists built by TestCertificates and read through MasterlistFactory, in signed,
 * unsigned and Base64 form. The signed form's certificate store holds the ML signer and its CSCA,
 * from which the signer, its CSCA and the signing time are read. The unsigned form has none of
 * these. A store that gives no single signer makes both signer getters throw.
 * PkiMasterList.createMasterList builds a list from CSCAs but refuses one that is not self-signed.
 */
package nl.peldarex.pkilib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import nl.peldarex.pkilib.emrtd.certificates.PkiCertificate;
import nl.peldarex.pkilib.emrtd.certificates.PkiCsca;
import nl.peldarex.pkilib.emrtd.icao.PkiMasterList;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.pkilib.exceptions.InvalidMasterListException;
import nl.peldarex.pkilib.factories.MasterlistFactory;

import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.Test;

/**
 * Master lists, signed, unsigned and Base64, and made from CSCAs.
 */
class MasterListTest {

    private static final TestCertificates PKI = new TestCertificates();

    @Test
    void signedMasterList() throws Exception {
        PkiMasterList masterList = MasterlistFactory.createMasterlist(PKI.signedMasterList());

        // The four CSCAs from cscas(): cscaNl, cscaDe, linkNl and cscaNone.
        assertEquals(4, masterList.getCscaList().size());
        assertTrue(masterList.getErrorCertificates().isEmpty());
        assertTrue(masterList.contains(new PkiCsca(PKI.cscaDe)));
        // The ML signer sits in the certificate store, not in the CSCA list.
        assertFalse(masterList.contains(new PkiCsca(PKI.mlSigner)));
        // The store holds the signer and the CSCA that issued it.
        assertEquals(PKI.mlSigner, masterList.getMasterListSignerer().getX509Certificate());
        assertEquals(PKI.cscaNl, masterList.getMasterListSignerCsca().getX509Certificate());
        assertNotNull(masterList.getSigningTime());
        // The test expects NL; both the signer and its CSCA are NL certificates.
        assertEquals("NL", masterList.getCountryAlpha2());
    }

    @Test
    void unsignedAndBase64MasterLists() throws Exception {
        PkiMasterList unsigned = MasterlistFactory.createMasterlist(PKI.unsignedMasterList());
        assertEquals(4, unsigned.getCscaList().size());
        // An unsigned list has no signer, signer CSCA or signing time, and each getter returns
        // null.
        assertNull(unsigned.getMasterListSignerer());
        assertNull(unsigned.getMasterListSignerCsca());
        assertNull(unsigned.getSigningTime());

        PkiMasterList base64 = MasterlistFactory.createMasterlist(Base64.encode(PKI.signedMasterList()));
        assertEquals(PKI.mlSigner, base64.getMasterListSignerer().getX509Certificate());

        // Three bytes are neither DER nor Base64, so InvalidMasterListException is thrown.
        assertThrows(InvalidMasterListException.class, () -> MasterlistFactory.createMasterlist(new byte[] {1, 2, 3}));
    }

    @Test
    void storeWithTwoIssuedCertificatesHasNoSigner() throws Exception {
        // The store holds the ML signer and linkNl, and neither is self-signed, so there is no
        // CSCA to pair with the signer.
        byte[] signed = TestCertificates.signedData(ICAOObjectIdentifiers.id_icao_cscaMasterList, PKI.unsignedMasterList(),
                PKI.mlSigner, PKI.signerKeys.getPrivate(), List.of(PKI.mlSigner, PKI.linkNl));
        PkiMasterList masterList = MasterlistFactory.createMasterlist(signed);
        assertThrows(InvalidCertificateException.class, masterList::getMasterListSignerer);
        assertThrows(InvalidCertificateException.class, masterList::getMasterListSignerCsca);
    }

    @Test
    void createMasterListTakesOnlySelfSignedCertificates() throws Exception {
        List<PkiCertificate> cscas = List.of(new PkiCsca(PKI.cscaNl), new PkiCsca(PKI.cscaDe));
        PkiMasterList masterList = PkiMasterList.createMasterList(cscas);
        assertEquals(2, masterList.getCscaList().size());
        assertTrue(masterList.getCscaList().containsAll(cscas));
        assertNull(masterList.getMasterListSignerer());

        // linkNl is not self-signed, so a list that contains it is refused.
        assertThrows(InvalidMasterListException.class,
                () -> PkiMasterList.createMasterList(List.of(new PkiCsca(PKI.cscaNl), new PkiCsca(PKI.linkNl))));
    }
}
