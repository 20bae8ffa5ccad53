/*
 * Checked exception from getCountryName; LoadMasterlistAction catches it and uses "NONE" in place
 * of the name.
 */
package nl.peldarex.pkilib.exceptions;

public class NoCountryNameFoundException extends Exception {
    public NoCountryNameFoundException(String message) { 
        super(message); 
    }
}
