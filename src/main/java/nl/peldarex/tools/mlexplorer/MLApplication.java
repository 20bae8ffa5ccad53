package nl.peldarex.tools.mlexplorer;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import nl.peldarex.tools.mlexplorer.controllers.MainMenuController;

/**
 * The JavaFX application: opens the main window with the master list view.
 */
public class MLApplication extends Application {

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The view file is looked up in this class's package.
        FXMLLoader loader = new FXMLLoader(MLApplication.class.getResource("main-view.fxml"));
        // load() must come before getController(), which gives null until the file is loaded.
        Parent root = loader.load();
        // The actions open their file dialogs and windows over this stage.
        MainMenuController controller = loader.getController();
        controller.setStage(stage);

        // A new stage has no scene, so the scene must be set before show().
        stage.setTitle("Masterlist Explorer");
        stage.setScene(new Scene(root));
        stage.show();
    }
}
