package com.connection.fix;

/**
 * The FIX protocol's text conventions.
 */
public final class FixUtils {
    /** The field separator (SOH). */
    public static final String SEPARATOR = "\u0001";

    private FixUtils() {
    }
}
