/*
 * Wires the About window's controls once FXML injects them: the close button shuts whatever window
 * holds it, and the hyperlink logs its text and passes that same text to Browser as the URL.
 */
package nl.peldarex.tools.mlexplorer.controllers;

import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.stage.Stage;

import nl.peldarex.tools.mlexplorer.Browser;

public class AboutController {

    private static final Logger LOGGER = Logger.getLogger(AboutController.class.getName());

    @FXML
    private Button closeAboutBtn;

    @FXML
    private Hyperlink npkdUrl;

    @FXML
    private void initialize() {


        // The window is found through the clicked node's scene, so no Stage reference has to be
        // passed in.
        closeAboutBtn.setOnAction(event -> {
            Node nd = (Node) event.getSource();
            Stage currStage = (Stage) nd.getScene().getWindow();
            currStage.close();
        });

        npkdUrl.setOnAction(actionEvent -> {
            LOGGER.info("Browsing to url " + npkdUrl.getText());
            new Browser().browseToUrl(npkdUrl.getText());
        });
    }
}
