/*
 * Checked exception for rejected certificate input, carrying only a message string.
 */
package nl.peldarex.pkilib.exceptions;

public class InvalidCertificateException extends Exception {
    public InvalidCertificateException(String message) {
        super(message);
    }
}
