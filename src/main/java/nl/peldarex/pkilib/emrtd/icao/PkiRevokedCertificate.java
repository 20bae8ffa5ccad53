package nl.peldarex.pkilib.emrtd.icao;

import java.math.BigInteger;
import java.security.cert.X509CRLEntry;
import java.util.Date;

/**
 * Wrapper for a X509CRLEntry
 */
public class PkiRevokedCertificate {

    /**
     * Entries come from a CRL and are only read here.
     */
    private X509CRLEntry x509CRLEntry;

    /***
     * Creates a wrapper for the X509CRLEntry
     * @param x509CRLEntry The entry that is wrapped
     */
    public PkiRevokedCertificate(X509CRLEntry x509CRLEntry) {
        this.x509CRLEntry = x509CRLEntry;
    }

    /***
     * @return The serialnumber of the revoked certificate.
     */
    public BigInteger getSerialNumber() {
        return this.x509CRLEntry.getSerialNumber();
    }

    /***
     * @return The revocation date of a revoked certificate.
     */
    public Date getRevocationDate() {
        return this.x509CRLEntry.getRevocationDate();
    }

    /***
     * @return The string of the revocation reason code
     */
    public String getRevocationReason() {
        // The reason is optional in a CRL entry, so null means the entry has no reason code.
        if ( x509CRLEntry.getRevocationReason() == null ) {
            return null;
        }
        // Gives the enum constant name of the reason code.
        return this.x509CRLEntry.getRevocationReason().toString();
    }

}
