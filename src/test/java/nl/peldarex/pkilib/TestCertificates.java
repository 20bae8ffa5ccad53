/*
 * Builds a small test PKI with Bouncy Castle, with fresh EC keys for each instance. The keys are
 * made first, then the certificates from them. From these certificates it encodes an unsigned
 * master list and a CMS signed one. The static helpers make key pairs, ECDSA signers, certificates
 * and CMS signed data, and other tests also call them for their own data. Checked exceptions in
 * keyPair and certificate become IllegalStateException so the field initializers can call them.
 */
package nl.peldarex.pkilib;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.icao.CscaMasterList;
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Test data made with Bouncy Castle: a small PKI of CSCAs, a link certificate, a Masterlist Signer
 * and signed and unsigned master lists of them.
 */
public class TestCertificates {

    /**
     * Every instance gets new key pairs, so certificates from two instances never chain; each test
     * class keeps one instance.
     */
    public final KeyPair nlKeys = keyPair();
    public final KeyPair nlNewKeys = keyPair();
    public final KeyPair deKeys = keyPair();
    public final KeyPair noneKeys = keyPair();
    public final KeyPair signerKeys = keyPair();

    /**
     * Self-signed: the subject and issuer names and the keys are the same, and it is a CA.
     */
    public final X509Certificate cscaNl = certificate("C=NL,O=State,CN=CSCA NL", nlKeys, "C=NL,O=State,CN=CSCA NL", nlKeys, true);
    public final X509Certificate cscaDe = certificate("C=DE,O=Bund,CN=CSCA DE", deKeys, "C=DE,O=Bund,CN=CSCA DE", deKeys, true);
    // The new NL key, certified by the old one.
    public final X509Certificate linkNl = certificate("C=NL,O=State,CN=CSCA NL", nlNewKeys, "C=NL,O=State,CN=CSCA NL", nlKeys, true);
    /**
     * Its name has no C attribute, so getCountryName throws NoCountryNameFoundException for it.
     */
    public final X509Certificate cscaNone = certificate("CN=CSCA Nowhere", noneKeys, "CN=CSCA Nowhere", noneKeys, true);
    /**
     * Not a CA, so it has no basic constraints; it is signed with the NL key.
     */
    public final X509Certificate mlSigner = certificate("C=NL,O=State,CN=ML Signer NL", signerKeys, "C=NL,O=State,CN=CSCA NL", nlKeys, false);

    /**
     * The order is fixed; unsignedMasterList encodes the certificates in this order.
     */
    public List<X509Certificate> cscas() {
        return List.of(cscaNl, cscaDe, linkNl, cscaNone);
    }

    /**
     * The CSCAs as a CMS signed master list, signed by the Masterlist Signer, whose CSCA is in the
     * certificate store too.
     */
    public byte[] signedMasterList() throws Exception {
        // The store holds the signer and cscaNl, so a reader can find the signer's issuer in the
        // same file.
        return signedData(ICAOObjectIdentifiers.id_icao_cscaMasterList, unsignedMasterList(),
                mlSigner, signerKeys.getPrivate(), List.of(mlSigner, cscaNl));
    }

    public byte[] unsignedMasterList() throws Exception {
        Certificate[] certificates = new Certificate[cscas().size()];
        for (int i = 0; i < certificates.length; i++) {
            // Converts each certificate to the Bouncy Castle ASN.1 form through its DER bytes.
            certificates[i] = Certificate.getInstance(cscas().get(i).getEncoded());
        }
        return new CscaMasterList(certificates).getEncoded();
    }

    public static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // An EC size of 256 selects a 256-bit curve for the key pair.
            generator.initialize(256);
            return generator.generateKeyPair();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static ContentSigner signer(PrivateKey key) throws Exception {
        // SHA256withECDSA fits the EC keys that keyPair makes.
        return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
    }

    /**
     * A certificate valid from yesterday for a year; a CA gets basic constraints.
     */
    public static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, boolean ca) {
        try {
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            // Starts one day back, so the certificate is already valid when made.
            Date notBefore = new Date(System.currentTimeMillis() - 86_400_000L);
            // The L makes the product long: 365 × 86,400,000 is 31,536,000,000, well over the int
            // maximum of 2,147,483,647.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    BigInteger.valueOf(System.nanoTime()), notBefore, new Date(notBefore.getTime() + 365 * 86_400_000L),
                    new X500Name(subject), subjectKeys.getPublic());
            builder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(subjectKeys.getPublic()));
            // Made from the issuer's public key, so it equals the issuer's subject key identifier.
            builder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
            if (ca) {
                // BasicConstraints(0) marks a CA with path length 0, and the extension is
                // critical.
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(0));
            }
            // Signed with the issuer's private key; when issuer and subject keys are the same, the
            // certificate is self-signed.
            return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKeys.getPrivate())));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * CMS signed data that holds the content, of the given type, and the certificates.
     */
    public static byte[] signedData(ASN1ObjectIdentifier contentType, byte[] content, X509Certificate signerCertificate,
                                    PrivateKey signerKey, List<X509Certificate> certificates) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signer info names the signer certificate and signs with signerKey, using
        // SHA256withECDSA.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(signer(signerKey), signerCertificate));
        // Only these certificates go into the store, which is how tests choose what a reader finds
        // there.
        generator.addCertificates(new JcaCertStore(certificates));
        // true puts the content inside the signed data, so the output holds the master list or LDS
        // object itself.
        return generator.generate(new CMSProcessableByteArray(contentType, content), true).getEncoded();
    }
}
