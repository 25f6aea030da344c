package com.ib.net;

import utils.AppLog;

/**
 * Holds the network configuration (NetworkConfig) that NetworkUtils reads: debug logging through AppLog, and
 * the certificate-logging trust manager off unless turned on.
 */
public class ChartStyle {
    private static volatile NetworkConfig s_config = new NetworkConfig() {
        private volatile boolean m_trustAll;

        @Override public boolean isDebugEnabled() { return AppLog.isDebugEnabled(); }
        @Override public boolean isTrustAllEnabled() { return m_trustAll; }
        @Override public void setTrustAllCerts(boolean b) { m_trustAll = b; }
        @Override public void logDebug(String info) { AppLog.debug(info); }
        @Override public void logError(String error) { AppLog.error(error); }
    };

    public static NetworkConfig getConfig() {
        return s_config;
    }

    public static void setConfig(NetworkConfig config) {
        s_config = config;
    }
}
