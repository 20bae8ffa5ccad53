package nl.peldarex.pkilib.emrtd.certificates;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.bouncycastle.asn1.ASN1OctetString;

/**
 * A datagroup entry of an EFSOD: the number of the datagroup together with its hash.
 */
@Data
@AllArgsConstructor
public class PkiEfsodDatagroup
{
    /**
     * Data group number as listed in the EFSOD.
     */
    private final int groupId;

    /**
     * Hash of that data group, kept in its ASN.1 octet string form.
     */
    private final ASN1OctetString datagroupHash;
}
