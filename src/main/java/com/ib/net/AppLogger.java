package com.ib.net;

import utils.AppLog;

/**
 * The log that the device security code (fingerprint, device credential) writes to; goes through AppLog.
 */
public class AppLogger {

    public void log(String msg, boolean important) {
        AppLog.log(msg, important);
    }

    /** A message of a named operation. */
    public void log(String operation, String msg) {
        AppLog.log(operation + ": " + msg, true);
    }

    public void log(String msg, Throwable t) {
        AppLog.log(msg, t);
    }

    public void logDebug(String msg) {
        AppLog.debug(msg);
    }

    public void logError(String operation, String msg) {
        AppLog.error(operation + ": " + msg);
    }
}
