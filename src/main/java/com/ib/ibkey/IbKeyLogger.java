/*
 * Prefixes every message with the tag and forwards it to the AppLog method of the same name.
 */
package com.ib.ibkey;

import utils.AppLog;

/**
 * Tagged logger of the authenticator's models and controllers; writes through AppLog.
 */
public class IbKeyLogger {
    private final String m_tag;

    public IbKeyLogger(String tag) {
        // The prefix is built once, so tag "Pin" turns message "x" into "Pin: x".
        m_tag = tag + ": ";
    }

    public void log(String msg) {
        AppLog.log(m_tag + msg);
    }

    public void log(String msg, boolean toFile) {
        AppLog.log(m_tag + msg, toFile);
    }

    public void debug(String msg) {
        AppLog.debug(m_tag + msg);
    }

    public void warning(String msg) {
        AppLog.warning(m_tag + msg);
    }

    public void err(String msg) {
        AppLog.err(m_tag + msg);
    }

    public void error(String msg) {
        AppLog.error(m_tag + msg);
    }
}
