/*
 * Checked exception Base64Util.base64ToBinary throws when text fails its Base64 pattern check.
 */
package nl.peldarex.pkilib.exceptions;

public class InvalidBase64Exception extends Exception {
    public InvalidBase64Exception(String message) {
        super(message);
    }
    
}
