/*
 * Opens a given URL through the JavaFX host services that this Application subclass provides.
 */
package nl.peldarex.tools.mlexplorer;

import javafx.application.Application;
import javafx.stage.Stage;

public class Browser extends Application {
    
    public void browseToUrl(String url) {
        getHostServices().showDocument(url);
    }
    
    @Override
    public void start(Stage stage) throws Exception {
        
    }
}
