/*
 * Declares a public class that has no fields or methods.
 */
package nl.peldarex.pkilib.util;

public class ByteUtil {
}
