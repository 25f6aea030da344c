/*
 * Forwards to AppLog.isNotEmpty for any CharSequence.
 */
package com.connection.util;

import utils.AppLog;

/**
 * Text checks.
 */
public class StringHelper {

    public static boolean isNotEmpty(CharSequence s) {
        return AppLog.isNotEmpty(s);
    }
}
