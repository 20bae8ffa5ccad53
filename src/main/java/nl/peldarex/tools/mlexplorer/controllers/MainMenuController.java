/*
 * Holds the state that the actions share: the stage, the loaded master list, the list of wrapped
 * CSCAs and the injected controls, which each action reads and changes through the getters. Each
 * FXML handler makes a new action with this controller and runs it at once, so no action outlives
 * its call. MLApplication calls setStage after loading the view, so the stage is null until then.
 * The two predicates each test one wrapped CSCA and are handed out through getters.
 */
package nl.peldarex.tools.mlexplorer.controllers;

import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import nl.peldarex.pkilib.emrtd.icao.PkiMasterList;
import nl.peldarex.pkilib.exceptions.InvalidCertificateException;
import nl.peldarex.pkilib.exceptions.NoCountryNameFoundException;
import nl.peldarex.tools.mlexplorer.CountryBoxItem;
import nl.peldarex.tools.mlexplorer.actions.CountryFilterAction;
import nl.peldarex.tools.mlexplorer.actions.LinkCscaFilterAction;
import nl.peldarex.tools.mlexplorer.actions.LoadMasterlistAction;
import nl.peldarex.tools.mlexplorer.actions.ResetAction;
import nl.peldarex.tools.mlexplorer.actions.SaveCscaAction;
import nl.peldarex.tools.mlexplorer.actions.SaveMLSignerAction;
import nl.peldarex.tools.mlexplorer.actions.ShowAboutAction;
import nl.peldarex.tools.mlexplorer.actions.UploadCscaAction;
import nl.peldarex.tools.mlexplorer.actions.ViewCscaCertificate;
import nl.peldarex.tools.mlexplorer.wrappers.CscaCertWrapper;

/**
 * Controller of the main view: holds the loaded master list and its controls, and starts an
 * action for each menu item, button and filter.
 */
public class MainMenuController {

    private Stage stage;

    /**
     * Null until a master list is set through setPkiMasterList.
     */
    private PkiMasterList pkiMasterList;

    // Every CSCA of the loaded master list; the list view shows it, or a filtered view of it.
    private final ObservableList<CscaCertWrapper> cscaList = FXCollections.observableArrayList();

    /**
     * FXMLLoader injects this and the other FXML fields when the view loads, which is after the
     * field initializers have run.
     */
    @FXML
    private ChoiceBox<CountryBoxItem> countryChoiceBox;

    @FXML
    private CheckBox hideLinkOnly;

    @FXML
    private ListView<CscaCertWrapper> listViewML;

    @FXML
    private Label mlSignerLabel;

    @FXML
    private Label cscaItemsLabel;

    /**
     * Keeps the CSCAs of the chosen country, named as LoadMasterlistAction names them; with no
     * country chosen it keeps all.
     */
    private final Predicate<CscaCertWrapper> showSelectedCountryOnlyPredicate = cscaWrapper -> {
        // The lambda is built while countryChoiceBox is still null, but it reads the field on each
        // test, so it sees the injected box and its current value.
        CountryBoxItem country = countryChoiceBox.getValue();
        if (country == null) {
            return true;
        }
        String countryName;
        try {
            countryName = cscaWrapper.getCertificate().getCountryName();
        } catch (NoCountryNameFoundException ex) {
            // A certificate without a country name matches only a box item named NONE.
            countryName = "NONE";
        }
        // Only the certificate's name is uppercased, so an item matches only if its own name is
        // uppercase: a certificate name "nl" becomes "NL" and matches item NL, but never an item
        // named nl.
        return countryName.toUpperCase().equals(country.toString());
    };

    /**
     * True only for link certificates; a certificate whose check throws
     * InvalidCertificateException counts as not being a link certificate.
     */
    private final Predicate<CscaCertWrapper> showLinkOnlyPredicate = cscaWrapper -> {
        try {
            return cscaWrapper.getCertificate().isLinkCertificate();
        } catch (InvalidCertificateException ex) {
            return false;
        }
    };

    @FXML
    private void loadMasterlist() {
        new LoadMasterlistAction(this).execute();
    }

    @FXML
    private void saveCsca() {
        new SaveCscaAction(this).execute();
    }

    @FXML
    private void saveMLSigner() {
        new SaveMLSignerAction(this).execute();
    }

    @FXML
    private void uploadCsca() {
        new UploadCscaAction(this).execute();
    }

    @FXML
    private void showAbout() {
        new ShowAboutAction(this).execute();
    }

    @FXML
    private void filterCountry() {
        new CountryFilterAction(this).execute();
    }

    @FXML
    private void filterLinkCsca() {
        new LinkCscaFilterAction(this).execute();
    }

    @FXML
    private void reset() {
        new ResetAction(this).execute();
    }

    @FXML
    private void viewCsca() {
        // Passes the selected item, which is null when nothing is selected.
        new ViewCscaCertificate(this, listViewML.getSelectionModel().getSelectedItem()).execute();
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public PkiMasterList getPkiMasterList() {
        return pkiMasterList;
    }

    public void setPkiMasterList(PkiMasterList pkiMasterList) {
        this.pkiMasterList = pkiMasterList;
    }

    public ObservableList<CscaCertWrapper> getCscaList() {
        return cscaList;
    }

    public ChoiceBox<CountryBoxItem> getCountryChoiceBox() {
        return countryChoiceBox;
    }

    public CheckBox getHideLinkOnly() {
        return hideLinkOnly;
    }

    public ListView<CscaCertWrapper> getListViewML() {
        return listViewML;
    }

    public Label getMlSignerLabel() {
        return mlSignerLabel;
    }

    public Label getCscaItemsLabel() {
        return cscaItemsLabel;
    }

    public Predicate<CscaCertWrapper> getShowSelectedCountryOnlyPredicate() {
        return showSelectedCountryOnlyPredicate;
    }

    public Predicate<CscaCertWrapper> getShowLinkOnlyPredicate() {
        return showLinkOnlyPredicate;
    }
}
