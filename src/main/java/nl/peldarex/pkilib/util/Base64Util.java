/*
 * Checks, decodes and encodes standard Base64 text. isStringBase64 is the gate for both decoding
 * paths. base64ToBinary throws InvalidBase64Exception when the check fails. convertOrIgnore
 * instead hands back the input array unchanged, so bytes that are already binary and bytes holding
 * Base64 text can go through one call.
 */
package nl.peldarex.pkilib.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.peldarex.pkilib.exceptions.InvalidBase64Exception;
import nl.peldarex.pkilib.exceptions.InvalidMasterListException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Base64Util {
    
    private static Logger log = LoggerFactory.getLogger(Base64Util.class);
    
    public static boolean isStringBase64(String input) {
        // Accepts only whole groups of four alphabet characters, with optional "=" or "==" padding
        // at the end. For example, "abcd" and "ab==" match, but "abc" and "ab cd" do not. Any
        // whitespace or line break makes the match fail.
        String pattern = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(input);
        return m.find();
    }
    
    public static byte[] base64ToBinary(String base64String) throws InvalidBase64Exception {
        if (isStringBase64(base64String)) {
            return Base64.getDecoder().decode(base64String);
        } else {
            throw new InvalidBase64Exception("Given string is not a Base64 encoded string.");
        }
    }
    
    public static String binaryToBase64(byte[] binary) {
        return new String(Base64.getEncoder().encode(binary));
    }
    
    public static byte[] convertOrIgnore(byte[] inputFile) throws InvalidMasterListException {
        try {
            String inputText = new String(inputFile, "UTF-8");
            // The bytes are read as UTF-8 only for this test. Decoding then works on the original
            // byte array, and non-matching input is returned as the very same array.
            if (Base64Util.isStringBase64(inputText)) {
                log.debug("Converting from base64 to raw bytes.");
                return org.bouncycastle.util.encoders.Base64.decode(inputFile);
            } else {
                return inputFile;
            }
        } catch (UnsupportedEncodingException ex) {
            throw new InvalidMasterListException("Input is not parsable (malformed input). {}.");
        }
    }
}
