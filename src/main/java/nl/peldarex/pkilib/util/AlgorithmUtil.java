/*
 * Maps dotted-decimal algorithm OID strings to short algorithm names. A name is either a key or
 * signature family (RSA, DSA, ECDSA, GOST3410) or a digest (SHA256, RIPEMD160, GOST3411). A static
 * block fills a single HashMap once, when the class is loaded, using Bouncy Castle identifier
 * constants plus a few literal OID strings. After that, getAlgorithmName only reads the map. The
 * map is private and is written nowhere but that block, so its contents are fixed once the class
 * is initialised.
 */
package nl.peldarex.pkilib.util;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedDataGenerator;

public class AlgorithmUtil {
    
    /**
     * Keys are OID text in the form returned by getId(), so callers must pass the same dotted
     * string form to get a match.
     */
    private static final Map<String, String> algorithmOids;
    
    static {
        algorithmOids = new HashMap<>();
        algorithmOids.put(X9ObjectIdentifiers.id_dsa_with_sha1.getId(), "DSA");
        algorithmOids.put(X9ObjectIdentifiers.id_dsa.getId(), "DSA");
        algorithmOids.put(OIWObjectIdentifiers.dsaWithSHA1.getId(), "DSA");
        algorithmOids.put(PKCSObjectIdentifiers.rsaEncryption.getId(), "RSA");
        // This "RSA" value does not survive: a later put with the same sha1WithRSAEncryption key
        // replaces it, so a lookup of that OID returns "SHA1".
        algorithmOids.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "RSA");
        algorithmOids.put(TeleTrusTObjectIdentifiers.teleTrusTRSAsignatureAlgorithm.getId(), "RSA");
        algorithmOids.put(X509ObjectIdentifiers.id_ea_rsa.getId(), "RSA");
        // ENCRYPTION_ECDSA and ENCRYPTION_RSA_PSS are already OID strings, so they need no getId()
        // call.
        algorithmOids.put(CMSSignedDataGenerator.ENCRYPTION_ECDSA, "ECDSA");
        algorithmOids.put(X9ObjectIdentifiers.ecdsa_with_SHA2.getId(), "ECDSA");
        algorithmOids.put(X9ObjectIdentifiers.ecdsa_with_SHA224.getId(), "ECDSA");
        algorithmOids.put(X9ObjectIdentifiers.ecdsa_with_SHA256.getId(), "ECDSA");
        algorithmOids.put(X9ObjectIdentifiers.ecdsa_with_SHA384.getId(), "ECDSA");
        algorithmOids.put(X9ObjectIdentifiers.ecdsa_with_SHA512.getId(), "ECDSA");
        algorithmOids.put(CMSSignedDataGenerator.ENCRYPTION_RSA_PSS, "RSAandMGF1");
        algorithmOids.put(CryptoProObjectIdentifiers.gostR3410_94.getId(), "GOST3410");
        algorithmOids.put(CryptoProObjectIdentifiers.gostR3410_2001.getId(), "ECGOST3410");
        algorithmOids.put("1.3.6.1.4.1.5849.1.6.2", "ECGOST3410");
        algorithmOids.put("1.3.6.1.4.1.5849.1.1.5", "GOST3410");
        // Digest names follow. The sha*WithRSAEncryption entries below map signature OIDs to the
        // name of their digest.
        algorithmOids.put(PKCSObjectIdentifiers.md5.getId(), "MD5");
        algorithmOids.put(OIWObjectIdentifiers.idSHA1.getId(), "SHA1");
        algorithmOids.put(NISTObjectIdentifiers.id_sha224.getId(), "SHA224");
        algorithmOids.put(NISTObjectIdentifiers.id_sha256.getId(), "SHA256");
        algorithmOids.put(NISTObjectIdentifiers.id_sha384.getId(), "SHA384");
        algorithmOids.put(NISTObjectIdentifiers.id_sha512.getId(), "SHA512");
        // HashMap keeps only the last put for a key, so this entry overrides the earlier "RSA"
        // mapping of the same OID.
        algorithmOids.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "SHA1");
        algorithmOids.put(PKCSObjectIdentifiers.sha224WithRSAEncryption.getId(), "SHA224");
        algorithmOids.put(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "SHA256");
        algorithmOids.put(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), "SHA384");
        algorithmOids.put(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), "SHA512");
        algorithmOids.put(TeleTrusTObjectIdentifiers.ripemd128.getId(), "RIPEMD128");
        algorithmOids.put(TeleTrusTObjectIdentifiers.ripemd160.getId(), "RIPEMD160");
        algorithmOids.put(TeleTrusTObjectIdentifiers.ripemd256.getId(), "RIPEMD256");
        algorithmOids.put(CryptoProObjectIdentifiers.gostR3411.getId(), "GOST3411");
        algorithmOids.put("1.3.6.1.4.1.5849.1.2.1", "GOST3411");
    }
    
    private AlgorithmUtil() {
        
    }
    
    /**
     * Returns the mapped name, or the fixed text "Unknown Algorithm." (including its trailing
     * period) when the OID is absent. A null argument also yields that text, because
     * HashMap.get(null) finds no entry here.
     */
    public static String getAlgorithmName(String algorithmOid) {
        String algName = algorithmOids.get(algorithmOid);
        if (algName != null) {
            return algName;
        }
        
        return "Unknown Algorithm.";
    }

}
