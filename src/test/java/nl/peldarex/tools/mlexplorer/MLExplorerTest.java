/*
 * Runs the master list explorer's jobs on the JavaFX application thread. A signed master list from
 * TestCertificates is written to a temp folder and parsed once. Each test then loads the main FXML
 * view, fills its controller, and fires buttons or menu items. It checks the certificates the list
 * view shows or the header of the alert that appears. Every UI step goes through onFx, which
 * blocks the test thread until the FX task finishes. Windows are hidden after each test, so
 * lookups by title or by DialogPane do not find windows left by an earlier test.
 */
package nl.peldarex.tools.mlexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import javafx.stage.Window;

import nl.peldarex.pkilib.TestCertificates;
import nl.peldarex.pkilib.emrtd.certificates.PkiCertificate;
import nl.peldarex.pkilib.emrtd.icao.PkiMasterList;
import nl.peldarex.pkilib.exceptions.InvalidMasterListException;
import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;
import nl.peldarex.tools.mlexplorer.utils.MasterlistParser;
import nl.peldarex.tools.mlexplorer.wrappers.CscaCertWrapper;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's jobs, through the main view and its controller as MLApplication joins them. The
 * steps behind a native file dialog are left out: the test fills the controller the way
 * LoadMasterlistAction does once a file is chosen.
 */
class MLExplorerTest {

    /**
     * Shared fixture whose certificates (mlSigner, cscaNl, linkNl, cscaDe, cscaNone) are compared
     * with what the parser and the view give back.
     */
    private static final TestCertificates PKI = new TestCertificates();

    @TempDir
    static Path folder;

    /**
     * Parsed once in startFx and only read by the tests afterwards.
     */
    private static PkiMasterList masterList;

    /**
     * Set by loadEmptyMainView; JUnit makes a new instance for each test method, so each test
     * starts with its own view.
     */
    private Parent root;

    private MainMenuController controller;

    @BeforeAll
    static void startFx() throws Exception {
        // Platform.startup starts the JavaFX toolkit and may be called only once per JVM, which is
        // why it sits in @BeforeAll.
        Platform.startup(() -> { });
        // Without this, hiding the last window in closeWindows would end the FX runtime, later
        // runLater tasks would never run and onFx would time out.
        Platform.setImplicitExit(false);
        Path file = Files.write(folder.resolve("signed.ml"), PKI.signedMasterList());
        masterList = MasterlistParser.getMasterlistFromFile(file.toFile());
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            // Hiding a window removes it from the live Window.getWindows() list, so a copy is
            // iterated instead.
            List.copyOf(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void startOpensTheMainWindow() throws Exception {
        Stage stage = onFx(() -> {
            Stage mainStage = new Stage();
            new MLApplication().start(mainStage);
            return mainStage;
        });
        assertTrue(stage.isShowing());
        MenuBar menuBar = (MenuBar) stage.getScene().lookup(".menu-bar");
        assertEquals("File", menuBar.getMenus().get(0).getText());
        assertEquals("About", menuBar.getMenus().get(1).getItems().get(0).getText());
        for (String id : List.of("#listViewML", "#countryChoiceBox", "#hideLinkOnly", "#mlSignerLabel", "#cscaItemsLabel")) {
            assertNotNull(stage.getScene().lookup(id), id);
        }
    }

    @Test
    void loadMasterlistReadsTheFileOrRefusesIt() throws Exception {
        // The country tests below find cscaNl, linkNl, cscaDe and cscaNone among these four
        // entries.
        assertEquals(4, masterList.getCscaList().size());
        assertEquals(PKI.mlSigner, masterList.getMasterListSignerer().getX509Certificate());
        Path notAList = Files.write(folder.resolve("other.ml"), "no master list".getBytes());
        // Arbitrary bytes must be rejected with the library's own exception, not with a generic
        // parse error.
        assertThrows(InvalidMasterListException.class, () -> MasterlistParser.getMasterlistFromFile(notAList.toFile()));
    }

    @Test
    void choosingACountryShowsItsCscas() throws Exception {
        loadMainView();
        // With the hideLinkOnly toggle off, NL shows both its CSCA and its link certificate.
        assertEquals(Set.of(PKI.cscaNl, PKI.linkNl), chooseCountry("NL"));
        assertEquals(Set.of(PKI.cscaNone), chooseCountry("NONE"));
    }

    @Test
    void linkOnlyFilterKeepsTheCountry() throws Exception {
        loadMainView();
        chooseCountry("NL");
        // With NL chosen, pressing the toggle narrows the view to link certificates of that
        // country.
        assertEquals(Set.of(PKI.linkNl), press(controller.getHideLinkOnly()));
        // The toggle stays on across the country change, and DE has no link certificate, so
        // nothing is shown.
        assertEquals(Set.of(), chooseCountry("DE"));
        // Pressing again turns the toggle off, and DE shows its CSCA.
        assertEquals(Set.of(PKI.cscaDe), press(controller.getHideLinkOnly()));
    }

    @Test
    void resetClearsTheCountryButKeepsLinkOnly() throws Exception {
        loadMainView();
        chooseCountry("DE");
        press(controller.getHideLinkOnly());
        // Reset clears DE but leaves the toggle on, so the link certificates of all countries
        // remain, here only linkNl.
        assertEquals(Set.of(PKI.linkNl), press(button("Reset")));
        assertNull(controller.getCountryChoiceBox().getValue());
        // With both filters off, the full list equals the fixture's CSCA set in size.
        assertEquals(PKI.cscas().size(), press(controller.getHideLinkOnly()).size());
    }

    @Test
    void viewShowsTheSelectedCscaOrWarns() throws Exception {
        loadMainView();
        // Nothing is selected yet, so View raises the warning alert instead of opening a window.
        assertEquals("Could not load CSCA certificate.", onFx(() -> {
            button("View").fire();
            return alertHeader();
        }));

        Stage details = onFx(() -> {
            // The selection must be the wrapper instance held in the controller's list, so
            // wrapperOf looks it up by certificate.
            controller.getListViewML().getSelectionModel().select(wrapperOf(PKI.cscaDe));
            button("View").fire();
            return window("CSCA Certificate");
        });
        assertEquals("C=DE,O=Bund,CN=CSCA DE", ((Label) details.getScene().lookup("#CscaHolderLbl")).getText());
        // Hex.toHexString gives lowercase hex of the SHA-256 digest over the DER encoding, which
        // the label must match exactly.
        String thumbprint = Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(PKI.cscaDe.getEncoded()));
        assertEquals(thumbprint, ((Label) details.getScene().lookup("#cscaViewTp")).getText());
    }

    @Test
    void savingWithNothingTickedWarns() throws Exception {
        loadMainView();
        assertEquals("No CSCA selected", chooseMenuItem("Save selected CSCA(s)"));
    }

    @Test
    void savingTheSignerWithoutAListWarns() throws Exception {
        // setPkiMasterList is never called here, so the controller holds no master list.
        loadEmptyMainView();
        assertEquals("Could not save Masterlist Signer Certificate", chooseMenuItem("Save Masterlist Signer"));
    }

    @Test
    void verifyingWithoutAListWarns() throws Exception {
        loadEmptyMainView();
        assertEquals("Unable to verify the masterlist", chooseMenuItem("Verify Masterlist Signer with CSCA"));
    }

    @Test
    void aboutShowsTheSiteAndCloses() throws Exception {
        loadEmptyMainView();
        Stage about = onFx(() -> {
            menuItem("About").fire();
            return window("About Expertise Center PKI - NPKD.nl");
        });
        assertEquals("https://www.npkd.nl", ((Hyperlink) about.getScene().lookup("#npkdUrl")).getText());
        onFx(() -> {
            ((Button) about.getScene().lookup("#closeAboutBtn")).fire();
            return null;
        });
        assertFalse(about.isShowing());
    }

    /**
     * The stage is given a scene but never shown; the controller still receives it through
     * setStage.
     */
    private void loadEmptyMainView() throws Exception {
        onFx(() -> {
            FXMLLoader loader = new FXMLLoader(MLApplication.class.getResource("main-view.fxml"));
            root = loader.load();
            controller = loader.getController();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            controller.setStage(stage);
            return null;
        });
    }

    /**
     * The main view as LoadMasterlistAction leaves it after the signed master list was chosen.
     */
    private void loadMainView() throws Exception {
        loadEmptyMainView();
        onFx(() -> {
            controller.setPkiMasterList(masterList);
            // Keys start at 1 and follow list order, so the fourth certificate gets key 4.
            int key = 1;
            for (PkiCertificate certificate : masterList.getCscaList()) {
                controller.getCscaList().add(new CscaCertWrapper(certificate, key++));
            }
            // chooseCountry matches items by toString, so these entries are found by the codes
            // passed to it.
            for (String country : List.of("DE", "NL", "NONE")) {
                controller.getCountryChoiceBox().getItems().add(new CountryBoxItem(country, country));
            }
            controller.getListViewML().setItems(controller.getCscaList());
            return null;
        });
    }

    private Set<X509Certificate> chooseCountry(String country) throws Exception {
        return onFx(() -> {
            // findFirst().get() throws if the code is not among the items, and onFx rethrows that.
            // shown() runs in the same FX task, right after the value change.
            controller.getCountryChoiceBox().setValue(controller.getCountryChoiceBox().getItems().stream()
                    .filter(item -> item.toString().equals(country)).findFirst().get());
            return shown();
        });
    }

    private Set<X509Certificate> press(ButtonBase button) throws Exception {
        return onFx(() -> {
            button.fire();
            return shown();
        });
    }

    private String chooseMenuItem(String text) throws Exception {
        return onFx(() -> {
            menuItem(text).fire();
            return alertHeader();
        });
    }

    private Set<X509Certificate> shown() {
        // Reads whatever items the list view holds now, which the filters may replace; a set
        // ignores their order.
        return controller.getListViewML().getItems().stream()
                .map(wrapper -> wrapper.getCertificate().getX509Certificate()).collect(Collectors.toSet());
    }

    private CscaCertWrapper wrapperOf(X509Certificate certificate) {
        return controller.getCscaList().stream()
                .filter(wrapper -> wrapper.getCertificate().getX509Certificate().equals(certificate)).findFirst().get();
    }

    private Button button(String text) {
        // Returns the first node with the button style class whose text matches exactly.
        return (Button) root.lookupAll(".button").stream()
                .filter(node -> ((Button) node).getText().equals(text)).findFirst().get();
    }

    private MenuItem menuItem(String text) {
        // Searches the direct items of every menu in the bar; items inside nested submenus are not
        // reached.
        return ((MenuBar) root.lookup(".menu-bar")).getMenus().stream().flatMap(menu -> menu.getItems().stream())
                .filter(item -> text.equals(item.getText())).findFirst().get();
    }

    private static Stage window(String title) {
        // Returns the first open window with this exact title; each window is cast to Stage.
        return (Stage) Window.getWindows().stream().filter(w -> title.equals(((Stage) w).getTitle())).findFirst().get();
    }

    /**
     * The header of the alert that is showing, which is closed then.
     */
    private static String alertHeader() {
        // The alert is the window whose scene root is a DialogPane. Its header is read after
        // hiding, because the pane stays in the scene.
        Window alert = Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().get();
        alert.hide();
        return ((DialogPane) alert.getScene().getRoot()).getHeaderText();
    }

    private static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable ex) {
                // Throwable is caught so failed assertions and runtime errors reach the waiting
                // test thread and are not lost on the FX thread.
                result.completeExceptionally(ex);
            }
        });
        // Waits at most 20 seconds: a blocked FX thread gives a TimeoutException, and a failure in
        // the task comes back wrapped in an ExecutionException.
        return result.get(20, TimeUnit.SECONDS);
    }
}
