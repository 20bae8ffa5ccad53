package nl.peldarex.pkilib.util;

/**
 * String helpers; it is not meant to be instantiated.
 */
public class StringUtil {
    
    private StringUtil() {
        
    }
    
    /**
     *
     * @param input The string to check.
     * @return Returns true if input is a fully uppercase string, otherwise
     * false.
     */
    public static boolean isAllUpperCase(String input) {
        // An empty string counts as not uppercase; a null input throws NullPointerException.
        if (input.length() < 1) {
            return false;
        }
        
        // Digits, spaces and punctuation are not uppercase, so "NL1" returns false.
        for (char c : input.toCharArray()) {
            if (!Character.isUpperCase(c)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * This method removes all illegal filename characters from the param and
     * replaces them with an underscore.
     * @param string The string to make filename fit.
     * @return Returns a string without filename-prohibited characters.
     */
    public static String toFileString(String string) {
        // Only ASCII letters, digits, dot and hyphen survive; for example "a b/c" becomes "a_b_c".
        string = string.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        return string;
    }
}
