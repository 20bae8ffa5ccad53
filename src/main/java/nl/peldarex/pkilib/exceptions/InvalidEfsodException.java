/*
 * Checked exception type that carries only a descriptive message to its caller.
 */
package nl.peldarex.pkilib.exceptions;

public class InvalidEfsodException extends Exception {
    public InvalidEfsodException(String message) {
        super(message);
    }
}
