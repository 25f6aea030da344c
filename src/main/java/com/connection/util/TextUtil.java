package com.connection.util;

import java.util.ArrayList;
import java.util.List;

import utils.AppLog;
import utils.CryptoUtils;

/**
 * Text checks and splitting.
 */
public class TextUtil {

    public static boolean isNotEmpty(String s) {
        return AppLog.isNotEmpty(s);
    }

    /** The parts between separators; none for null or empty text. */
    public static List<String> split(String text, String separator) {
        return AppLog.isEmpty(text) ? new ArrayList<String>() : CryptoUtils.split(text, separator);
    }
}
