package com.ib.session;

import utils.AppLog;

/**
 * A log whose lines start with a tag; writes through AppLog.
 */
public class Logger {
    private final String m_tag;

    public Logger(String tag) {
        m_tag = tag == null ? "" : tag + " ";
    }

    public void debug(String msg) {
        AppLog.debug(m_tag + msg);
    }

    public void log(String msg, boolean important) {
        AppLog.log(m_tag + msg, important);
    }

    public void err(String msg) {
        AppLog.err(m_tag + msg);
    }
}
