package com.connection.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;

import utils.AppLog;

/**
 * Emptiness checks and the active network of the login code.
 */
public class StringChecks {

    public static boolean isEmpty(String s) {
        return AppLog.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return AppLog.isNotEmpty(s);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return AppLog.isEmpty(map);
    }

    /** The active network, or null without one. */
    @SuppressWarnings("deprecation")
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
