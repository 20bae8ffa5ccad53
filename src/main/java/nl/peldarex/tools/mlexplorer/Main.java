package nl.peldarex.tools.mlexplorer;

public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Hands all startup over to MLApplication.
        MLApplication.main(args);
    }
    
}
