package nl.peldarex.tools.mlexplorer.wrappers;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import nl.peldarex.pkilib.emrtd.certificates.PkiCertificate;

/**
 * One CSCA of the loaded master list as the list view shows it, with the state of its check box.
 */
public class CscaCertWrapper {

    private final PkiCertificate certificate;

    // Numbered from 1 in the order of the master list.
    private final int key;

    // The list cell's check box is bound to this property.
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    /**
     * Nothing here checks that keys are unique or start at 1.
     */
    public CscaCertWrapper(PkiCertificate certificate, int key) {
        this.certificate = certificate;
        this.key = key;
    }

    public PkiCertificate getCertificate() {
        return certificate;
    }

    public int getKey() {
        return key;
    }

    /**
     * Returns the property itself, so a binding follows later changes.
     */
    public BooleanProperty getSelected() {
        return selected;
    }

    /**
     * The certificate's subject DN, used as the name of saved files.
     */
    public String getParsedDN() {
        return certificate.getNameSubjectDN();
    }

    @Override
    public String toString() {
        // Key 3 gives text starting with "3: ", followed by the subject DN.
        return String.format("%d: %s", key, getParsedDN());
    }
}
