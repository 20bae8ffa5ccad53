/*
 * Opens the about window as a new, non-resizable 600 by 400 stage. Its content comes from the
 * about-view.fxml resource, located relative to MLApplication. Any failure while loading is logged
 * at severe level and then rethrown as unchecked.
 */
package nl.peldarex.tools.mlexplorer.actions;

import java.util.logging.Logger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import nl.peldarex.tools.mlexplorer.MLApplication;
import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;

public class ShowAboutAction implements Command {

    private static final Logger LOGGER = Logger.getLogger(ShowAboutAction.class.getName());
    private MainMenuController mainMenuController;

    @Override
    public void execute() {
        try {
            // getResource resolves the name against MLApplication's package; if the resource is
            // absent, loading fails and the catch below handles it.
            Parent parent = FXMLLoader.load(MLApplication.class.getResource("about-view.fxml"));

            Stage stage = new Stage();
            stage.setTitle("About Expertise Center PKI - NPKD.nl");
            stage.setScene(new Scene(parent, 600, 400));
            stage.setResizable(false);
            // show() returns at once, and no owner or modality is set, so the main window stays
            // usable.
            stage.show();
        } catch (Exception ex) {
            LOGGER.severe("Could not load About View. Details: " + ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    public ShowAboutAction(MainMenuController mainMenuController) {
        this.mainMenuController = mainMenuController;
    }
}
