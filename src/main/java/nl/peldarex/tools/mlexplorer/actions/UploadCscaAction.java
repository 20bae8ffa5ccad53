/*
 * Lets the user pick a certificate file, parses it as a CSCA, and checks whether it signed the
 * loaded masterlist's signer certificate. The result is written into the controller's signer
 * label. A masterlist must already be set on the controller; without one only a warning dialog is
 * shown. Read, parse and verification errors are all logged and shown in an error dialog, and the
 * label is then left as it was.
 */
package nl.peldarex.tools.mlexplorer.actions;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Logger;

import javafx.scene.control.Alert;
import javafx.stage.FileChooser;

import nl.peldarex.pkilib.emrtd.certificates.PkiCertificate;
import nl.peldarex.pkilib.emrtd.certificates.PkiCsca;
import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;

public class UploadCscaAction implements Command {

    private static final Logger LOGGER = Logger.getLogger(UploadCscaAction.class.getName());
    private MainMenuController mainMenuController;

    @Override
    public void execute() {
        // The check here is on the masterlist object itself, not on whether the CSCA list view has
        // items as in SaveMLSignerAction.
        if (mainMenuController.getPkiMasterList() != null) {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Upload CSCA Certificate");

            // Add extension filters
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("PEM files (.pem)", "*.pem"),
                    new FileChooser.ExtensionFilter("CER files (.cer)", "*.cer"),
                    new FileChooser.ExtensionFilter("CRT files (.crt)", "*.crt"),
                    new FileChooser.ExtensionFilter("All files", "*.*")
            );

            // Returns null when the user cancels, in which case nothing else happens.
            File file = fileChooser.showOpenDialog(mainMenuController.getStage());

            if (file != null) {
                try {
                    // The whole file is read into memory, and its format is left to PkiCsca to
                    // accept or reject whatever extension filter was used.
                    byte[] cscaBytes = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
                    PkiCertificate potentialMlSignerSigner = new PkiCsca(cscaBytes);
                    // A false result is shown only as warning text in the label, with no dialog.
                    // An InvalidCertificateException from reading the signer is reported by the
                    // catch below instead of being rethrown.
                    if (mainMenuController.getPkiMasterList().getMasterListSignerer().isSignedBy(potentialMlSignerSigner)) {
                        mainMenuController.getMlSignerLabel().setText(
                                "Masterlist Signer was signed by: " + potentialMlSignerSigner.getNameSubjectDN());
                    } else {
                        mainMenuController.getMlSignerLabel().setText(
                                "WARNING: Masterlist Signer NOT signed by: " + potentialMlSignerSigner.getNameSubjectDN());
                    }
                } catch (Exception e) {
                    // One handler covers reading the file, parsing the CSCA and the signature
                    // check, so the dialog text is the same for each.
                    LOGGER.severe("Could not parse CSCA! Details: " + e.getMessage());
                    new AlertDialogAction("Error", "Could not read CSCA", "The uploaded file could not be read as a CSCA. Technical details: " +
                            e.getMessage(), Alert.AlertType.ERROR).execute();
                }
            }
        } else {
            LOGGER.warning("No masterlist has been loaded to verify.");
            new AlertDialogAction("Notification", "Unable to verify the masterlist",
                    "No masterlist has been loaded yet. Please load a masterlist first (File -> Load Masterlist).",
                    Alert.AlertType.WARNING).execute();
        }
    }

    public UploadCscaAction(MainMenuController mainMenuController) {
        this.mainMenuController = mainMenuController;
    }
}
