package nl.peldarex.pkilib.emrtd.icao;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import nl.peldarex.pkilib.emrtd.certificates.PkiDocumentSigner;
import nl.peldarex.pkilib.emrtd.certificates.PkiEfsodDatagroup;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.pkilib.exceptions.InvalidEfsodException;
import nl.peldarex.pkilib.util.Base64Util;

import org.bouncycastle.asn1.ASN1ApplicationSpecific;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.icao.LDSVersionInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for the parsing of EF.SOd. This
 * class contains the parsed contents of the EF.SOd object.
 */
@Getter
@ToString
@EqualsAndHashCode
public class PkiEfsod {
	// Logger
	private Logger log = LoggerFactory.getLogger(PkiEfsod.class);
	// CMS signed object
	private CMSSignedData efsodObject;
	// Application tag
	private int fileApplicationTag;
	// CMS version
	private int cmsVersion;
	// DigestAlgorithms
	private Set<AlgorithmIdentifier> digestAlgorithms;
	// SOd unsigned Data
	private Object sodUnsignedData;
	// LDS OID
	private String ldsOID;
	// Security Object
	private LDSSecurityObject ldsSecurityObject;
	// Security object version
	private int ldsSecurityObjectVersion;
	// Lds version details
	private LDSVersionInfo ldsSecurityObjectVersionInfo;
	// Lds version
	private double ldsVersion;
	// Lds hash algorithm
	private String ldsHashAlgorithm;
	// List of parsed group hashes
	private ArrayList<PkiEfsodDatagroup> ldsDataGroupHashes = new ArrayList<>();
	// Certificate store containing x509 certificates
	private Store certificateStore;
	// Store of certificate revocation lists
	private Store crlStore;
	// List of signer information (should only contain 1 signer)
	private SignerInformationStore signerInfos;
	// Document Signer signer information
	private SignerInformation documentSignerInfo;
	// Object containing document signer
	private PkiDocumentSigner pkiDocumentSigner;

	// Private constructor
	private PkiEfsod() {
	}

	/**
	 * Create instance of PkiEfsod by parsing FileData
	 *
	 * @param efsodData the EF.SOd file contents, binary or base64 encoded
	 * @throws InvalidEfsodException
	 */
	public PkiEfsod(byte[] efsodData) throws InvalidEfsodException {
		// Order matters: parseEfsod reads efsodObject, which only extractEfsod sets.
		extractEfsod(efsodData);
		parseEfsod();
	}

	/**
	 * Extract EF.SOd object using BC
	 *
	 * @param inputData the EF.SOd file contents, binary or base64 encoded
	 * @throws InvalidEfsodException
	 */
	private void extractEfsod(byte[] inputData) throws InvalidEfsodException {
		// Check if inputData is provided
		if (inputData == null) throw new InvalidEfsodException("PkiEfsod data was not provided!");
		try {
			// Generate string to verify if inputData is base64 encoded
			byte[] efsodData = inputData;
			// Any input whose UTF-8 form passes the base64 check is decoded first, so raw DER that
			// happens to look like base64 text would be decoded wrongly.
			String base64String = new String(efsodData, "UTF-8");
			if (Base64Util.isStringBase64(base64String))
				efsodData = Base64Util.base64ToBinary(base64String);

			// Parse efsod based on bc
			ASN1ApplicationSpecific efsodFile;
			try (ASN1InputStream input = new ASN1InputStream(new ByteArrayInputStream(efsodData))) {
				// The outer object must be an application-tagged wrapper; anything else fails the
				// cast, and the ClassCastException becomes an InvalidEfsodException below.
				efsodFile = (ASN1ApplicationSpecific) input.readObject();
			}
			fileApplicationTag = efsodFile.getApplicationTag();
			// The wrapper's content is re-encoded so CMSSignedData parses only the inner
			// SignedData sequence, without the application tag.
			ASN1Sequence asn1Sequence = (ASN1Sequence) efsodFile.getObject();

			// Create new efsodObject
			efsodObject = new CMSSignedData(asn1Sequence.getEncoded());
		} catch (Exception ex) {
			// Only the message is kept; the cause and its stack trace are dropped.
			throw new InvalidEfsodException("PkiEfsod could not be parsed. Details: " + ex.getMessage());
		}
	}

	/**
	 * Function to parse all data inside the EF.SOd
	 *
	 * @throws InvalidEfsodException
	 */
	private void parseEfsod() throws InvalidEfsodException {
		try {
			// Extract CMS signed data information
			cmsVersion = efsodObject.getVersion();
			digestAlgorithms = efsodObject.getDigestAlgorithmIDs();
			sodUnsignedData = efsodObject.getSignedContent().getContent();

			// Load contents of unsigned data into a LDSSecurityObject
			ldsSecurityObject = LDSSecurityObject.getInstance(sodUnsignedData);

			// Extract LDS version information
			ldsSecurityObjectVersion = ldsSecurityObject.getVersion();
			ldsSecurityObjectVersionInfo = ldsSecurityObject.getVersionInfo();
			// A security object with version 0 is treated as LDS 1.7 without reading version info.
			if (ldsSecurityObjectVersion == 0) {
				ldsVersion = 1.7;
			} else {
				ldsVersion = parseLdsVersion(ldsSecurityObject);
			}

			// Get required elements from the SecurityObject
			ldsOID = efsodObject.getSignedContentTypeOID();
			// This is the hash algorithm of the LDS security object, which may differ from the CMS
			// digest algorithms read above.
			ldsHashAlgorithm = ldsSecurityObject.getDigestAlgorithmIdentifier().getAlgorithm().getId();
			DataGroupHash[] hashes = ldsSecurityObject.getDatagroupHash();
			for (DataGroupHash hash : hashes)
				ldsDataGroupHashes.add(new PkiEfsodDatagroup(hash.getDataGroupNumber(), hash.getDataGroupHashValue()));

			// Get certificate and revocation stores
			certificateStore = efsodObject.getCertificates();
			crlStore = efsodObject.getCRLs();
			signerInfos = efsodObject.getSignerInfos();
			// More than one signer is rejected; a null store skips this check but would then fail
			// in the loop below.
			if (signerInfos != null && signerInfos.size() > 1) {
				log.debug("EF.SOd contains more than 1 document signer!");
				throw new InvalidEfsodException("EF.SOd contains more than 1 document signer.");
			}
			// The store holds at most one signer here, so the loop keeps that one; with an empty
			// store documentSignerInfo stays null.
			for (SignerInformation s : signerInfos)
				documentSignerInfo = s;

			// A failure to find a document signer is only logged, so the object is still built
			// with pkiDocumentSigner left null.
			pkiDocumentSigner = new PkiDocumentSigner(extractDocumentSigner(certificateStore));
		} catch (InvalidCertificateException ex) {
			log.warn("Could not extract document signer from certificate store! Ex: {}", ex.getMessage());
		} catch (Exception ex) {
			// Every other failure, including the more-than-one-signer exception above, is wrapped
			// again with a new message.
			throw new InvalidEfsodException("EF.SOd could not be parsed. Ex: " + ex.getMessage());
		}
	}

	/**
	 * Extract document signer from the certificate store of the EF.SOd
	 *
	 * @param certificateStore the certificate store of the EF.SOd
	 * @return the single document signer certificate in the store
	 * @throws InvalidCertificateException
	 */
	private X509Certificate extractDocumentSigner(Store certificateStore) throws InvalidCertificateException {
		// Create holders for self-signed certificates and document signers
		List<X509Certificate> foundCsca = new ArrayList<>();
		List<X509Certificate> foundDocumentSigners = new ArrayList<>();

		// Loop through the certificate store searching for certificates
		Collection<X509CertificateHolder> certStoreMatches = certificateStore.getMatches(null);
		for (Iterator certIt = certStoreMatches.iterator(); certIt.hasNext(); ) {
			X509CertificateHolder certificate = (X509CertificateHolder) certIt.next();
			try {
				if (certificate != null) {
					// Conversion uses the "BC" provider, which must be registered with the JCA or
					// every certificate is skipped as unreadable.
					X509Certificate foundCertificate = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certificate);
					PkiDocumentSigner pkiDocumentSigner = new PkiDocumentSigner(foundCertificate);
					// Check if we actually found a document signer
					if (pkiDocumentSigner.isSelfSigned()) {
						log.debug("This EFSOD contains a CSCA (or another self-signed certificate) in the CertificateStore, skipping for the DS.");
						foundCsca.add(foundCertificate);
					} else {
						log.debug("Found a document signer in the certificate store of the efsod.");
						foundDocumentSigners.add(foundCertificate);
					}
				}
			} catch (CertificateException ex) {
				// Certificates that cannot be converted or validated are skipped and are not
				// counted.
				log.debug("Could not extract x509 certificate. Ex: {}", ex.getMessage());
			} catch (InvalidCertificateException ex) {
				log.debug("Error while validating certificate. Ex: {}", ex.getMessage());
			}
		}

		// Check if we have only 1 document signer inside the efsod
		int selfSignedCount = foundCsca.size();
		int documentSignerCount = foundDocumentSigners.size();
		// Example: one document signer plus one self-signed certificate gives 2 and passes; a
		// third certificate of any kind fails.
		int certificateCount = selfSignedCount + documentSignerCount;
		// Throw error if more than 2 certificates are found or more than 1 document signer
		if (certificateCount > 2 || documentSignerCount > 1) {
			log.debug("Too many certificates in the certificate store. DS Count: {} Total count: {}",
				documentSignerCount, certificateCount);
			throw new InvalidCertificateException("Too many nl.peldarex.pkilib.emrtd.certificates in the PkiCertificate Store to extract the Document Signer (max 2).");
		} else if (foundDocumentSigners.size() == 0 && foundCsca.size() > 0) {
			// Only self-signed certificates are found
			log.error("No document signer could be retrieved from the certificateStore. Store contains {} self signed certificates.", foundCsca.size());
			throw new InvalidCertificateException("EF.SOd does not contain a Document Signer, but contains only self signed certificate(s).");
		} else if (foundDocumentSigners.size() == 0) {
			// No document signer is found in any certificate
			log.error("No document signers present in the EF.SOd. It contains {} DS certificates and {} self signed certificates.", documentSignerCount, selfSignedCount);
			throw new InvalidCertificateException("No document signers present in the EF.SOd.");
		}
		// At this point exactly one document signer is in the list.
		return foundDocumentSigners.get(0);
	}

	/**
	 * This function parses the LDSVersionInfo; if no version info is present
	 * the value is set to 1.7, if it cannot be parsed -1 is returned
	 *
	 * @param ldsSecurityObject the LDSSecurityObject to return the version info of
	 * @return The LDS version parsed to a double
	 */
	private double parseLdsVersion(LDSSecurityObject ldsSecurityObject) {
		LDSVersionInfo versionInfo = ldsSecurityObject.getVersionInfo();
		// Version info absent means LDS 1.7, the same as the version-0 path in parseEfsod.
		if (versionInfo == null) {
			return 1.7;
		} else {
			try {
				double result = 0.0;
				String ldsVersionString = versionInfo.getLdsVersion();
				// The first two characters are the major version and the rest is the minor version
				// in tenths, so "0108" gives 1 + 8/10 = 1.8. A minor part of two digits or more
				// goes past tenths: "0110" gives 1 + 10/10 = 2.0.
				result += Integer.parseInt(ldsVersionString.substring(0, 2));
				result += (double) Integer.parseInt(ldsVersionString.substring(2)) / 10;

				return result;
			} catch (Exception ex) {
				// A string shorter than two characters or holding non-digits gives -1 instead of
				// an exception.
				return -1;
			}
		}
	}
}
