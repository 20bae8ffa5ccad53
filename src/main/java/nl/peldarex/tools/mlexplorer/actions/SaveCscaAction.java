/*
 * Writes the CSCA entries ticked in the main list view to a location picked in a save dialog. One
 * ticked entry becomes a single .pem file, several become one zip archive with a .pem entry per
 * certificate, and none shows a warning dialog. Both save branches use performFileDialog for the
 * chooser and showSuccessDialog for confirmation. The controller given to the constructor supplies
 * the list items and the owner stage. Errors are logged and shown in alert dialogs rather than
 * thrown.
 */
package nl.peldarex.tools.mlexplorer.actions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.Alert;
import javafx.stage.FileChooser;

import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;
import nl.peldarex.tools.mlexplorer.wrappers.CscaCertWrapper;

public class SaveCscaAction implements Command {

    private static final Logger LOGGER = Logger.getLogger(SaveCscaAction.class.getName());
    private MainMenuController mainMenuController;

    @Override
    public void execute() {
        // The selection comes from each wrapper's own selected property, not from the list view's
        // selection model, so several entries can be exported at once.
        List<CscaCertWrapper> multiSelectedCsca = new ArrayList<>();
        mainMenuController.getListViewML().getItems().forEach(cscaWrapper -> {
            if(cscaWrapper.getSelected().getValue()) {
                multiSelectedCsca.add(cscaWrapper);
            }
        });
        File saveFile = null;
        if (multiSelectedCsca.size() == 1) {
            CscaCertWrapper selectedCsca = multiSelectedCsca.get(0);
            // The suggested file name is the parsed DN, so a DN "X" is offered as "X.pem"; a
            // cancelled dialog returns null and nothing is written.
            saveFile = performFileDialog(selectedCsca.getParsedDN(), "pem");
            if (saveFile != null) {
                try (FileOutputStream os = new FileOutputStream(saveFile)) {
                    os.write(selectedCsca.getCertificate().getBytesFromX509Certificate());
                    showSuccessDialog();
                } catch (Exception e) {
                    LOGGER.severe("Could not save CSCA! Details: " + e.getMessage());
                    new AlertDialogAction("Error", "Could not save CSCA",
                            "This file could not be saved, check if there is enough disk space available.",
                            Alert.AlertType.ERROR).execute();
                }
            }
        } else if (multiSelectedCsca.size() > 1) {
            saveFile = performFileDialog("masterlist-cscas", "zip");
            // A cancelled dialog leaves saveFile null, which ends up in the NullPointerException handler below
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(saveFile))) {

                for(CscaCertWrapper pkiCsca : multiSelectedCsca) {
                    // The name is the parsed DN followed directly by the key, so DN "X" and key
                    // "7" give "X7.pem". ZipOutputStream rejects a repeated entry name with a
                    // ZipException, which the IOException handler below reports.
                    ZipEntry cscaZipItem = new ZipEntry(pkiCsca.getParsedDN() + pkiCsca.getKey() + ".pem");
                    zos.putNextEntry(cscaZipItem);
                    zos.write(pkiCsca.getCertificate().getBytesFromX509Certificate());
                    zos.closeEntry();
                }
                // This completes the archive before the success dialog is shown; closing the
                // stream at the end of the try would also complete it.
                zos.finish();
                showSuccessDialog();
            }
            catch (SecurityException | IOException | CertificateException e) {
                new AlertDialogAction("Notification", "Error performing the saving of CSCA", e.getMessage(), Alert.AlertType.ERROR).execute();
            }
            catch (NullPointerException ex) {
                LOGGER.fine("No file selected. Exiting file selector.");
            }

        } else {
            LOGGER.warning("No CSCA was selected!");
            new AlertDialogAction("Notification", "No CSCA selected",
                    "You did not select a CSCA to download. Please select one in the list. Upload a masterlist first if the list is empty.",
                    Alert.AlertType.WARNING).execute();
        }
    }

    private void showSuccessDialog() {

        LOGGER.info("File saved successfully!");
        new AlertDialogAction("Saved successfully", "Files were saved successfully",
                "Your files have been saved at the desired location.", Alert.AlertType.INFORMATION).execute();

    }

    /**
     * The label uses the upper-case extension and the pattern uses the lower-case one:
     * ("masterlist-cscas", "zip") gives the filter "Save as ZIP file." with "*.zip" and the
     * initial name "masterlist-cscas.zip". Returns null when the dialog is cancelled.
     */
    private File performFileDialog(String fileName, String extension) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(String.format("Save as %s file.", extension.toUpperCase()), String.format("*.%s", extension.toLowerCase()))
        );
        fileChooser.setTitle("Save CSCA Certificate(s)");
        fileChooser.setInitialFileName(String.format("%s.%s", fileName, extension));
        return fileChooser.showSaveDialog(mainMenuController.getStage());
    }

    public SaveCscaAction(MainMenuController mainMenuController) {
        this.mainMenuController = mainMenuController;
    }
}
