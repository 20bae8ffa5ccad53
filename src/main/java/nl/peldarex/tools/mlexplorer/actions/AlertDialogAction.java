/*
 * Builds a JavaFX alert from the four values given to the constructor each time execute runs and
 * shows it; show returns at once and does not wait for the user to close the dialog.
 */
package nl.peldarex.tools.mlexplorer.actions;

import javafx.scene.control.Alert;

/**
 * Shows an alert dialog with the given title, header and text.
 */
public class AlertDialogAction implements Command {

    private String title;
    private String header;
    private String content;
    private Alert.AlertType alertType;

    @Override
    public void execute() {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.show();
    }

    public AlertDialogAction(String title, String header, String content, Alert.AlertType alertType) {
        this.title = title;
        this.header = header;
        this.content = content;
        this.alertType = alertType;
    }
}
