/*
 * Static forwards, where each method makes exactly one AppLog call with the same arguments.
 */
package com.connection.util;

import utils.AppLog;

/**
 * The connection layer's log; writes through AppLog.
 */
public class Log {

    public static boolean isDebug() {
        return AppLog.isDebugEnabled();
    }

    public static void info(String msg) { AppLog.info(msg); }
    public static void info(String msg, boolean important) { AppLog.info(msg, important); }
    /**
     * The throwable's own text becomes the message. This and the next overload go to AppLog.log,
     * not AppLog.info.
     */
    public static void info(Throwable t) { AppLog.log(String.valueOf(t), t); }
    public static void info(String msg, Throwable t) { AppLog.log(msg, t); }
    public static void warn(String msg) { AppLog.warn(msg); }
    public static void error(String msg) { AppLog.error(msg); }
    public static void error(String msg, Throwable t) { AppLog.error(msg, t); }
}
