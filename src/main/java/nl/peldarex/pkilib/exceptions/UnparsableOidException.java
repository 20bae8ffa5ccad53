/*
 * Checked exception type that carries only a descriptive message to its caller.
 */
package nl.peldarex.pkilib.exceptions;

public class UnparsableOidException extends Exception {
    public UnparsableOidException(String message) {
        super(message);
    }
}
