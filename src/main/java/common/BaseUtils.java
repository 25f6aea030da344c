package common;

import utils.AppLog;

/**
 * The base layer's log and text checks; they go through AppLog.
 */
public class BaseUtils {

    public static boolean isEmpty(CharSequence s) {
        return AppLog.isEmpty(s);
    }

    public static void error(String msg) {
        AppLog.error(msg);
    }

    public static void warning(String msg) {
        AppLog.warning(msg);
    }

    public static void logException(Throwable t) {
        AppLog.logException(t);
    }
}
