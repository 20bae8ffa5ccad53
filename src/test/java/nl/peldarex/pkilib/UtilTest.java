/*
 * Checks the utilities: naming algorithms by OID, Base64 tests and conversion, and string checks
 * and file names.
 */
package nl.peldarex.pkilib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import nl.peldarex.pkilib.exceptions.InvalidBase64Exception;
import nl.peldarex.pkilib.util.AlgorithmUtil;
import nl.peldarex.pkilib.util.Base64Util;
import nl.peldarex.pkilib.util.StringUtil;

import org.junit.jupiter.api.Test;

/**
 * The utility classes.
 */
class UtilTest {

    @Test
    void algorithmNames() {
        assertEquals("RSA", AlgorithmUtil.getAlgorithmName("1.3.36.3.3.1"));
        // An OID without a known name gives this fixed text.
        assertEquals("Unknown Algorithm.", AlgorithmUtil.getAlgorithmName("1.2.3"));
    }

    @Test
    void base64() throws Exception {
        assertTrue(Base64Util.isStringBase64("QUJDRA=="));
        // Seven characters, with one padding sign missing, is not a multiple of four and is
        // refused.
        assertFalse(Base64Util.isStringBase64("QUJDRA="));
        assertArrayEquals("ABCD".getBytes(), Base64Util.base64ToBinary(Base64Util.binaryToBase64("ABCD".getBytes())));
        // Three characters cannot be decoded, and the call throws InvalidBase64Exception.
        assertThrows(InvalidBase64Exception.class, () -> Base64Util.base64ToBinary("QUJ"));

        // Base64 bytes are decoded: QUJDRA== gives ABCD.
        assertArrayEquals("ABCD".getBytes(), Base64Util.convertOrIgnore("QUJDRA==".getBytes()));
        byte[] binary = {0x30, 0x03, 0x02, 0x01, 0x05};
        // DER bytes that are not Base64 come back as the very same array.
        assertSame(binary, Base64Util.convertOrIgnore(binary));
    }

    @Test
    void strings() {
        // Letters only, all uppercase; a digit or an empty string gives false.
        assertTrue(StringUtil.isAllUpperCase("NLD"));
        assertFalse(StringUtil.isAllUpperCase("NL1"));
        assertFalse(StringUtil.isAllUpperCase(""));
        // The equals sign and the space become underscores, and the dot is kept.
        assertEquals("CN_CSCA_NL.pem", StringUtil.toFileString("CN=CSCA NL.pem"));
    }
}
