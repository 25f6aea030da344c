package com.connection.fix;

/**
 * Stand-in for the brokerage's FIX protocol library (not to be had here): only the member the app
 * calls, the separator of the values of one FIX field (the protocol's SOH character).
 */
public final class FixUtils {
    public static final String SEPARATOR = "\u0001";

    private FixUtils() {
    }
}
