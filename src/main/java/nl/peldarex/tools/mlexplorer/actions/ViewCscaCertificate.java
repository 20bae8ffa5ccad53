/*
 * Shows one CSCA wrapper in a new, non-resizable window built from csca-view.fxml, with a fresh
 * CscaController attached to the loader. A null selection produces a warning dialog instead of a
 * window. An IOException while loading the FXML is rethrown as unchecked.
 */
package nl.peldarex.tools.mlexplorer.actions;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import nl.peldarex.tools.mlexplorer.MLApplication;
import nl.peldarex.tools.mlexplorer.controllers.CscaController;
import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;
import nl.peldarex.tools.mlexplorer.wrappers.CscaCertWrapper;

public class ViewCscaCertificate implements Command {

    private MainMenuController mainMenuController;
    /**
     * Fixed at construction, so every execute call shows this same wrapper.
     */
    private CscaCertWrapper selected;

    @Override
    public void execute() {
        try {
            FXMLLoader loader = new FXMLLoader(MLApplication.class.getResource("csca-view.fxml"));
            Stage stage = new Stage();
            // The controller is set on the loader rather than declared in the FXML; a file that
            // also declared a controller would make load() fail.
            loader.setController(new CscaController());
            CscaController controller = loader.getController();
            if (selected != null) {
                // The certificate is handed over before load(), which is before FXMLLoader injects
                // the controller's fields and calls any initialize method.
                controller.setCertificate(selected);
                stage.setTitle("CSCA Certificate");
                stage.setScene(new Scene(loader.load()));
                stage.setResizable(false);
                stage.show();
            } else {
                new AlertDialogAction("Error", "Could not load CSCA certificate.",
                        "A CSCA was not yet selected from the masterlist", Alert.AlertType.WARNING).execute();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    public ViewCscaCertificate(MainMenuController mainMenuController, CscaCertWrapper selected) {
        this.mainMenuController = mainMenuController;
        this.selected = selected;
    }
}
