package com.connection.util;

import utils.AppLog;

/**
 * Text checks of the connection code.
 */
public class StringUtils {

    /** Not null and not only blanks. */
    public static boolean hasText(String s) {
        return AppLog.isNotBlank(s);
    }

    public static boolean isNotEmpty(String s) {
        return AppLog.isNotEmpty(s);
    }

    public static boolean isEqual(String a, String b) {
        return AppLog.areEqual(a, b);
    }

    public static String concat(Object... parts) {
        return utils.CryptoUtils.concat(parts);
    }

    /** A number text made plain for parsing (see CryptoUtils.process). */
    public static String transform(String text) {
        return utils.CryptoUtils.process(text);
    }

    public static String nullToEmpty(String s) {
        return AppLog.nullToEmpty(s);
    }
}
