/*
 * Checked exception for unusable master list input, thrown by Base64Util and caught by
 * LoadMasterlistAction.
 */
package nl.peldarex.pkilib.exceptions;

public class InvalidMasterListException extends Exception {
    public InvalidMasterListException(String message) {
        super(message);
    }
}
