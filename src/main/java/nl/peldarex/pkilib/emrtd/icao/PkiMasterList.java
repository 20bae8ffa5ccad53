package nl.peldarex.pkilib.emrtd.icao;

import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import nl.peldarex.pkilib.emrtd.certificates.PkiCertificate;
import nl.peldarex.pkilib.emrtd.certificates.PkiCsca;
import nl.peldarex.pkilib.emrtd.certificates.PkiMasterListSigner;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.pkilib.exceptions.InvalidMasterListException;
import nl.peldarex.pkilib.exceptions.NoCountryNameFoundException;
import nl.peldarex.pkilib.util.Base64Util;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.icao.CscaMasterList;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper for the ICAO Master List of Link and CSCA
 */
@ToString
@EqualsAndHashCode
public class PkiMasterList {

    private static Logger log = LoggerFactory.getLogger(PkiMasterList.class);

    private final byte[] masterListFile;
    private final List<PkiCertificate> cscaList = new ArrayList<>();
    private final List<Certificate> errorCertificates = new ArrayList<>();
    private CMSSignedData signedMasterListData;
    private SignerId masterListSignerInfoSid;
    private int masterListSignerInfoVersion;
    private String masterListOid;
    private CscaMasterList cscaMasterList;
    private int cmsVersion;
    private Set<AlgorithmIdentifier> digestAlgorithms;
    private Store certificateStore;
    private Store crlStore;
    private SignerInformationStore signerInfos;
    private SignerInformation masterListSigner;
    private int masterListVersion;

    /**
     * @param masterListFile Contains the content of a masterlist file.
     * @throws InvalidMasterListException The masterlist could not be parsed as signed or unsigned masterlist.
     */
    public PkiMasterList(byte[] masterListFile) throws InvalidMasterListException {
        // decode a base64to binary masterlist if it is that
        byte[] convertedMasterlist = Base64Util.convertOrIgnore(masterListFile);
        // The stored file is the decoded binary form, not the input as given, when the input was
        // base64.
        this.masterListFile = convertedMasterlist;
        try {
            // Parsing as a CMS signed structure is tried first; a CMSException means the bytes are
            // not signed data, so they are then read as a bare CscaMasterList.
            loadSignedMasterlist(convertedMasterlist);
        } catch (CMSException ex) {
            try {
                loadUnsignedMasterlist(convertedMasterlist);
            } catch (InvalidMasterListException ex2) {
                // Only the message of the unsigned-parse failure is kept, so the cause from the
                // signed attempt is not reported.
                throw new InvalidMasterListException(ex2.getMessage());
            }
        }
    }

    /***
     * Generate and return a PkiMasterList
     * @param pkiCertificates The PkiCertificates that should be incorporated into the master list.
     * @return A masterlist.
     * @throws InvalidCertificateException Issue with one of the PkiCertificates
     * @throws InvalidMasterListException One of the PkiCertificates is not self-signed or the masterlist could not be generated.
     */
    public static PkiMasterList createMasterList(List<PkiCertificate> pkiCertificates) throws InvalidCertificateException,InvalidMasterListException {

        if (pkiCertificates == null ) {
            throw new InvalidCertificateException("PkiCertificate list is null, please provide a list.");
        }
        List<Certificate> masterListCerts = new ArrayList<>();
        for ( PkiCertificate icaoPkiCertificate : pkiCertificates ) {

            // Add the CSCAs to the list and throw an error when we incorrectly identify a CSCA or a CSCA-Link.
            try {
                // Only self-signed certificates are accepted here, so a list holding any issued
                // certificate fails as a whole rather than skipping it.
                if ( !icaoPkiCertificate.isSelfSigned() ) {
                    throw new InvalidMasterListException("Masterlist could not be created. " +
                            "One of the documents was not a CSCA or CSCA-link. " +
                            "Details: Details (DN): " + icaoPkiCertificate.getX509Certificate().getSubjectDN().getName());
                }
                Certificate convertedCertificate = Certificate.getInstance(icaoPkiCertificate.getX509Certificate().getEncoded());
                masterListCerts.add(convertedCertificate);
            } catch ( CertificateEncodingException e ) {
                throw new InvalidCertificateException("A csca of the list could not be added to the masterlist. " +
                        "Ex: " + e.getMessage());
            }
        }

        // Convert the certificate list to a PkiMasterList
        try {
            Certificate[] masterListCertsArray = masterListCerts.stream().toArray(Certificate[]::new);
            CscaMasterList cscaMasterList = new CscaMasterList(masterListCertsArray);
            // The new list is built by encoding it and parsing it back, so it goes through the
            // same unsigned path as a loaded file and its signer fields stay null.
            return new PkiMasterList(cscaMasterList.getEncoded());
        } catch ( Exception ex ) {
            // Any failure while encoding or re-parsing is reported as this one exception, without
            // the original cause.
            throw new InvalidMasterListException("Masterlist could not be generated, corrupt?");
        }
    }

    private void loadSignedMasterlist(byte[] inputMasterlist) throws CMSException {
        signedMasterListData = new CMSSignedData(inputMasterlist);
        cmsVersion = signedMasterListData.getVersion();
        masterListOid = signedMasterListData.getSignedContentTypeOID();
        digestAlgorithms = signedMasterListData.getDigestAlgorithmIDs();
        CscaMasterList cscaMasterList =
                CscaMasterList.getInstance(signedMasterListData.getSignedContent().getContent());
        // This sets this.cscaMasterList, which the next line reads; the local variable shadows the
        // field, so the order matters.
        loadMasterListCertificates(cscaMasterList);
        masterListVersion = this.cscaMasterList.getVersion();
        certificateStore = signedMasterListData.getCertificates();
        crlStore = signedMasterListData.getCRLs();
        signerInfos = signedMasterListData.getSignerInfos();
        Iterator<SignerInformation> iterator = signerInfos.iterator();
        // Only the first signer is taken; further signers in the store are ignored for the SID and
        // version fields. With no signers in the store, these stay unset.
        if (iterator.hasNext()) {
            masterListSigner = iterator.next();
            masterListSignerInfoSid = masterListSigner.getSID();
            masterListSignerInfoVersion = masterListSigner.getVersion();
        }
    }

    private void loadUnsignedMasterlist(byte[] inputUnsigned) throws InvalidMasterListException {
        try {
            cscaMasterList = CscaMasterList.getInstance(inputUnsigned);
            loadMasterListCertificates(cscaMasterList);
        } catch ( Exception ex ) {
            throw new InvalidMasterListException("Unsigned masterlist could not be parsed, discontinuing validation.");
        }

    }

    private void loadMasterListCertificates(CscaMasterList cscaMasterList) {
        this.cscaMasterList = cscaMasterList;
        // A certificate that cannot be parsed as a CSCA is logged and kept in errorCertificates
        // instead of failing the load, so one bad entry does not reject the whole list.
        for ( Certificate certificate : cscaMasterList.getCertStructs() ) {
            try {
                PkiCsca pkiCsca = new PkiCsca(certificate.toASN1Primitive().getEncoded());
                cscaList.add(pkiCsca);
            } catch ( Exception ex2 ) {
                log.error("PkiCertificate is not parsable (Not a CSCA or a Link CSCA). Ex: {}.", ex2.getMessage());
                errorCertificates.add(certificate);
            }
        }
        // Repeated here so the version is also set for unsigned lists.
        masterListVersion = this.cscaMasterList.getVersion();
    }

    /**
     * @param pkiCertificate PkiCertificate that is checked
     * @return true for a successful match
     */
    public boolean contains(PkiCertificate pkiCertificate) {
        // Relies on the equals of the certificate classes; a match needs an equal object, not just
        // the same subject.
        return cscaList.contains(pkiCertificate);
    }

    /**
     * Get the PkiCsca that is used to sign the MasterList.
     *
     * @return The signing PkiCsca, or null when the masterlist is unsigned.
     * @throws InvalidCertificateException No or multiple self-signed certificates found in the certificate store.
     */
    public PkiCsca getMasterListSignerCsca() throws InvalidCertificateException {

        SignerInformationStore signerInfos = getSignerInformations();
        // The signer store is null only for an unsigned list, because only the signed load sets
        // it.
        if ( signerInfos == null ) {
            return null;
        }


        X509Certificate potentialCsca = null;
        Store certificateStore = getCertificateStore();
        // A null selector returns every entry in the store, so all embedded certificates are
        // scanned.
        Collection matches = certificateStore.getMatches(null);
        for ( Object element : matches ) {
            if ( element instanceof X509CertificateHolder ) {
                try {
                    X509CertificateHolder x509CertificateHolder = (X509CertificateHolder) element;
                    X509Certificate x509Cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(x509CertificateHolder);

                    PkiCsca pkiCscaSigner = new PkiCsca(x509Cert);

                    // The signing CSCA is taken to be the only self-signed certificate in the
                    // store; with one self-signed and one issued certificate, the self-signed one
                    // is returned.
                    if ( pkiCscaSigner.isSelfSigned() ) {

                        if ( potentialCsca == null ) {

                            // Assign a potential sigining Csca for now.
                            potentialCsca = x509Cert;
                        } else {

                            // There shouldn't be multiple self signed certificates in the certificate store.
                            // otherwise we can't decide which one is the Csca.
                            log.error("Multiple self-signed certificates found in the certificate store.");
                            throw new InvalidCertificateException("Multiple self-signed nl.peldarex.pkilib.emrtd.certificates found in the certificate store.");

                        }
                    }

                } catch ( CertificateException ex ) {
                    // Unparsable entries are skipped, so they count neither as a candidate nor as
                    // a duplicate.
                    log.warn("Certificate from the CertificateStore (PkiMasterList) could not be parsed. Details: {}", ex.getMessage());
                    continue;
                }
            }
        }

        if ( potentialCsca != null ) {
            return new PkiCsca(potentialCsca);
        }
        throw new InvalidCertificateException("No Signing PkiCsca found in the Masterlist.");
    }

    private SignerInformationStore getSignerInformations() {
        SignerInformationStore signerInfos = getSignerInfos();
        if ( signerInfos == null ) {
            log.warn("No signers present in Masterlist. Masterlist is unsigned");
            return null;
        }
        return signerInfos;
    }

    /**
     * Get the PkiMasterListSigner that signed the PkiMasterList
     *
     * @return The PkiMasterListSigner, or null when none is found or the masterlist is unsigned.
     * @throws InvalidCertificateException Multiple potential signer certificates found in the certificate store.
     */
    public PkiMasterListSigner getMasterListSignerer() throws InvalidCertificateException {

        SignerInformationStore signerInfos = getSignerInformations();
        if ( signerInfos == null ) {
            return null;
        }

        Collection<SignerInformation> signers = signerInfos.getSigners();
        // This loop has no effect yet; the signer is found from the certificate store below, not
        // from the signer info.
        for ( SignerInformation information : signers ) {
            // TODO parse this through a piccertificate inst.o. also the other certificates below ( is now just parsed )!
        }

        X509Certificate potentialMasterListSigner = null;
        Store certificateStore = getCertificateStore();
        Collection matches = certificateStore.getMatches(null);
        for ( Object element : matches ) {
            if ( element instanceof X509CertificateHolder ) {
                try {
                    X509CertificateHolder x509CertificateHolder = (X509CertificateHolder) element;
                    X509Certificate x509Cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(x509CertificateHolder);
                    PkiMasterListSigner pkiMasterListSigner = new PkiMasterListSigner(x509Cert);

                    // The signer is taken to be the only certificate in the store that is not
                    // self-signed, the reverse of the CSCA rule above.
                    if ( !pkiMasterListSigner.isSelfSigned() ) {

                        if ( potentialMasterListSigner == null ) {

                            // Assign a potential masterlist signer for now.
                            potentialMasterListSigner = x509Cert;
                        } else {

                            // There shouldn't be multiple non self-signed certificates in the certificate store.
                            // otherwise we can't decide which one is the masterlist signer.
                            log.error("Multiple potential PkiMasterListSigner certificates found in the certificate store.");
                            throw new InvalidCertificateException("Multiple potential PkiMasterListSigner nl.peldarex.pkilib.emrtd.certificates found in the certificate store.");

                        }
                    }

                } catch ( CertificateException ex ) {
                    log.warn("Certificate from the CertificateStore (PkiMasterList) could not be parsed. Details: {}", ex.getMessage());
                    continue;
                }
            }
        }

        if ( potentialMasterListSigner != null ) {
            return new PkiMasterListSigner(potentialMasterListSigner);
        }
        // Unlike the CSCA lookup, finding no candidate returns null instead of throwing.
        return null;
    }


    /**
     * Get the signer timestamp.
     *
     * @return The signing time, or null when it is not present or the masterlist is unsigned.
     */
    public Date getSigningTime() {

        SignerInformationStore signerInfos = getSignerInformations();
        if ( signerInfos == null ) {
            return null;
        }

        Collection<SignerInformation> signers = signerInfos.getSigners();
        Attribute attr;
        AttributeTable atab;
        Time t;
        Date date = null;
        // When several signers carry a signing time, the last one read wins.
        for ( SignerInformation signer : signers ) {
            atab = signer.getSignedAttributes();
            if ( atab != null ) {
                attr = atab.get(CMSAttributes.signingTime);
                if ( attr != null ) {
                    // Only the first value of the signing-time attribute is used.
                    t = Time.getInstance(attr.getAttrValues().getObjectAt(0).toASN1Primitive());
                    date = t.getDate();
                }
            }
        }
        return date;
    }

    /***
     *
     * @return The 2 letter country code representing the MasterlistSigner country.
     * @throws InvalidCertificateException May occur if MasterlistSigner is incorrectly parsed and/or invalid.
     */
    public String getCountryAlpha2() throws InvalidCertificateException, NoCountryNameFoundException {
        PkiMasterListSigner pkiMasterListSigner = getMasterListSignerer();
        if (pkiMasterListSigner == null) {
            throw new NoCountryNameFoundException("No Masterlist Signer found in the Masterlist.");
        }
        return pkiMasterListSigner.getCountryName();
    }

    public byte[] getMasterListFile() {
        return this.masterListFile;
    }

    public List<PkiCertificate> getCscaList() {
        // Returns the internal mutable list, so changes by callers affect this object and the
        // contains check.
        return this.cscaList;
    }

    public List<Certificate> getErrorCertificates() {
        // Holds the certificates skipped while loading; empty when every entry parsed.
        return this.errorCertificates;
    }

    public CMSSignedData getSignedMasterListData() {
        return this.signedMasterListData;
    }

    public SignerId getMasterListSignerInfoSid() {
        return this.masterListSignerInfoSid;
    }

    public int getMasterListSignerInfoVersion() {
        return this.masterListSignerInfoVersion;
    }

    public String getMasterListOid() {
        return this.masterListOid;
    }

    public CscaMasterList getCscaMasterList() {
        return this.cscaMasterList;
    }

    public int getCmsVersion() {
        return this.cmsVersion;
    }

    public Set<AlgorithmIdentifier> getDigestAlgorithms() {
        return this.digestAlgorithms;
    }

    public Store getCertificateStore() {
        return this.certificateStore;
    }

    public Store getCrlStore() {
        return this.crlStore;
    }

    public SignerInformationStore getSignerInfos() {
        return this.signerInfos;
    }

    public SignerInformation getMasterListSigner() {
        return this.masterListSigner;
    }

    public int getMasterListVersion() {
        return this.masterListVersion;
    }
}
