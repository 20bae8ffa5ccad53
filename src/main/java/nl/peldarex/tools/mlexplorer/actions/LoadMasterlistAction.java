/*
 * Lets the user pick a master list file and parses it through MasterlistParser. The result is
 * loaded into MainMenuController's shared state: the stored master list, the CSCA list, the
 * country choice box, the signer and count labels, and the list view with checkbox cells.
 * Cancelling the file dialog changes nothing. The country selection and CSCA list are cleared
 * before being refilled, so a second load replaces the first rather than appending to it. Invalid
 * certificate, invalid master list and I/O errors are logged and then reported in an error dialog
 * through AlertDialogAction.
 */
package nl.peldarex.tools.mlexplorer.actions;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import nl.peldarex.pkilib.emrtd.certificates.PkiCertificate;
import nl.peldarex.pkilib.emrtd.certificates.PkiMasterListSigner;
import nl.peldarex.pkilib.emrtd.icao.PkiMasterList;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.pkilib.exceptions.InvalidMasterListException;
import nl.peldarex.pkilib.exceptions.NoCountryNameFoundException;
import nl.peldarex.tools.mlexplorer.CountryBoxItem;
import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;
import nl.peldarex.tools.mlexplorer.utils.MasterlistParser;
import nl.peldarex.tools.mlexplorer.wrappers.CscaCertWrapper;

public class LoadMasterlistAction implements Command {

    private static final Logger LOGGER = Logger.getLogger(LoadMasterlistAction.class.getName());

    // Primary controller reference
    private MainMenuController mainMenuController;
    
    @Override
    public void execute() {
        
        // The .ml/.mls filter comes first, with "All Files" as a fallback for other extensions.
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Masterlist file (.ml .mls)", "*.ml", "*.mls"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        fileChooser.setTitle("Select a MasterList");
        // The controller's stage is passed as the dialog owner. A null return means no file was
        // chosen, and the whole load is skipped.
        File masterlistFile = fileChooser.showOpenDialog(mainMenuController.getStage());
        if (masterlistFile != null) {
            try {
                // Set the masterlist that is parsed from the file.
                PkiMasterList masterlist = MasterlistParser.getMasterlistFromFile(masterlistFile);
                mainMenuController.setPkiMasterList(masterlist);

                // The signer may be null; the label code below handles both cases.
                PkiMasterListSigner mlSigner = masterlist.getMasterListSignerer();

                ObservableList<CountryBoxItem> choiceBoxItemList = FXCollections.observableArrayList();
                // Clearing the old selection and list first stops entries and a country choice
                // from a previous file mixing with the new one.
                mainMenuController.getCountryChoiceBox().getSelectionModel().clearSelection();
                mainMenuController.getCscaList().clear();
                // Numbering starts at 1 and advances for every certificate, so the Nth CSCA gets
                // index N in its wrapper and, when it is the first of its country, in its
                // CountryBoxItem.
                int cscaCounter = 1;
                for (PkiCertificate cert : masterlist.getCscaList()) {
                    String countryName;
                    try {
                        countryName = cert.getCountryName();
                    } catch (NoCountryNameFoundException ex) {
                        // A certificate without a country name is filed under "NONE" instead of
                        // aborting the load.
                        countryName = "NONE";
                    }
                    // Upper-casing merges case variants, so "nl" and "NL" produce a single "NL"
                    // entry.
                    String countryNameUpper = countryName.toUpperCase();
                    CountryBoxItem countryBoxItem = new CountryBoxItem(String.valueOf(cscaCounter), countryNameUpper);
                    // Each existing item's toString() is compared with the upper-cased name, and
                    // an item is added only when none matches. The first certificate seen for a
                    // country therefore supplies that item's counter.
                    if (choiceBoxItemList.stream().noneMatch((o) -> (o.toString().equals(countryNameUpper)))) {
                        choiceBoxItemList.add(countryBoxItem);
                    }
                    // Every certificate is wrapped and listed, whether or not its country added a
                    // new choice-box item.
                    mainMenuController.getCscaList().add(new CscaCertWrapper(cert, cscaCounter));
                    cscaCounter++;
                }

                // Fill the country choice box with the sorted country items
                mainMenuController.getCountryChoiceBox().setItems(choiceBoxItemList.sorted());

                // Shows the signer's subject DN, or a warning text when the master list yields no
                // signer.
                if (mlSigner != null) {
                    mainMenuController.getMlSignerLabel().setText(String.format("Signed by: %s", mlSigner.getNameSubjectDN()));
                } else {
                    mainMenuController.getMlSignerLabel().setText("No Masterlist Signer found!");
                }

                // Shows the full, unfiltered CSCA list, replacing any filtered list an earlier
                // action put on the view.
                mainMenuController.getListViewML().setItems(mainMenuController.getCscaList());

                // The count comes from the master list's CSCA collection, including entries filed
                // under "NONE".
                mainMenuController.getCscaItemsLabel().setText(String.format("%d CSCA certificates", masterlist.getCscaList().size()));

                // The list cell binds to the wrapper's selected property.
                Callback<CscaCertWrapper, ObservableValue<Boolean>> cscaCheckBoxFactory = param -> param.getSelected();
                mainMenuController.getListViewML().setCellFactory(CheckBoxListCell.forListView(cscaCheckBoxFactory));
            } catch (InvalidCertificateException | InvalidMasterListException | IOException e) {
                // Only the three listed exception types are caught here; any other runtime
                // exception propagates out of execute.
                LOGGER.severe("Could not parse uploaded masterlist. Details: " + e.getMessage());

                // Create and execute the action for showing an error dialog.
                AlertDialogAction alertDialogAction = new AlertDialogAction("Error", "Unable to load Masterlist", "This file could not be processed as a valid masterlist. Please try another file. \n\nTechnical details: " + e.getMessage(), Alert.AlertType.ERROR);
                alertDialogAction.execute();
            }
        }
    }
    
    public LoadMasterlistAction(MainMenuController mainMenuController) {
        // Create a link to the mainMenuController.
        this.mainMenuController = mainMenuController;
    }
}
