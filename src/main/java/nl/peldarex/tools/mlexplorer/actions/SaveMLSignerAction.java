/*
 * Exports the certificate that signed the loaded masterlist to a file picked in a save dialog and
 * named after the signer's common name. A non-empty CSCA list view is taken as the sign that a
 * masterlist is loaded; otherwise only a warning dialog appears. A failure to read the signer is
 * rethrown as unchecked, while write failures are logged and shown in an error dialog with the
 * exception message.
 */
package nl.peldarex.tools.mlexplorer.actions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.logging.Logger;

import javafx.scene.control.Alert;
import javafx.stage.FileChooser;

import nl.peldarex.pkilib.emrtd.certificates.PkiCertificate;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;

public class SaveMLSignerAction implements Command {

    private static final Logger LOGGER = Logger.getLogger(SaveMLSignerAction.class.getName());
    private MainMenuController mainMenuController;

    @Override
    public void execute() {
        // This counts the list items, so a masterlist that yields zero CSCAs also takes the
        // warning branch even though it is loaded.
        if (mainMenuController.getListViewML().getItems().stream().count() > 0) {
            PkiCertificate masterlistSigner = null;
            try {
                masterlistSigner = mainMenuController.getPkiMasterList().getMasterListSignerer();
            } catch (InvalidCertificateException e) {
                // The exception escapes execute as an unchecked exception with no dialog, unlike
                // write errors below.
                throw new RuntimeException(e);
            }

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("Save Masterlist Signer");
            // A common name "X" gives the suggested name "X.pem".
            fileChooser.setInitialFileName(masterlistSigner.getCommonName() + ".pem");
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Save as PEM", "*.pem"));
            File saveFile = fileChooser.showSaveDialog(mainMenuController.getStage());
            // A cancelled dialog gives null, so nothing is written and no message is shown.
            if (saveFile != null) {
                try (FileOutputStream os = new FileOutputStream(saveFile)) {
                    // Unlike SaveCscaAction, a successful write shows no confirmation dialog.
                    os.write(masterlistSigner.getBytesFromX509Certificate());
                } catch (Exception e) {
                    LOGGER.severe("Error while parsing masterlist. Details: " + e.getMessage());
                    new AlertDialogAction("Error", "Could not save Masterlist Signer",
                            "This file could not be saved, check if there is enough disk space available." +
                                    " \n\nTechnical details: " + e.getMessage(),
                            Alert.AlertType.ERROR).execute();
                }
            }
        } else {
            LOGGER.warning("No masterlist has been uploaded to download the ML Signer from.");
            new AlertDialogAction("Notification", "Could not save Masterlist Signer Certificate",
                    "No masterlist has been loaded yet. Please load a masterlist first (File -> Load Masterlist).",
                    Alert.AlertType.WARNING).execute();
        }
    }

    public SaveMLSignerAction(MainMenuController mainMenuController) {
        this.mainMenuController = mainMenuController;
    }
}
