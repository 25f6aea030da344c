/*
 * Converts each byte into two lowercase hex digits; null input gives null.
 */
package com.connection.util;

/**
 * Bytes as hex text.
 */
public class HexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The high nibble comes first, and & 0xF drops the sign bits that the shift copies in.
            // For example, byte -1 becomes "ff".
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[data[i] & 0xF];
        }
        return new String(out);
    }
}
