package com.connection.util;

import java.math.BigInteger;

/**
 * A big number as the auth code handles it: read from and written as text in a radix (16 mostly), or as
 * bytes.
 */
public class HexParser extends BigInteger {

    public HexParser(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }

    public HexParser(String text, int radix) {
        super(text, radix);
    }

    public static HexParser fromLong(long value) {
        return new HexParser(Long.toString(value), 10);
    }

    public String format(int radix) {
        return toString(radix);
    }

    public String toStringRadix(int radix) {
        return toString(radix);
    }

    /** Two's-complement bytes, big-endian (a leading zero byte when the top bit would be set). */
    public byte[] toBytes() {
        return toByteArray();
    }

    public byte[] getBytes() {
        return toByteArray();
    }
}
