/*
 * Checked exception CertificateFactory throws when given a type key it does not recognise.
 */
package nl.peldarex.pkilib.exceptions;

public class InvalidFactoryArgumentException extends Exception {
    public InvalidFactoryArgumentException(String message) {
        super(message);
    }    
}
