package com.ib.net;

/**
 * Settings and log sinks read by NetworkUtils through ChartStyle.getConfig().
 */
public interface NetworkConfig {

    boolean isDebugEnabled();

    boolean isTrustAllEnabled();

    /**
     * NetworkUtils calls this with false when the socket factory cannot be built.
     */
    void setTrustAllCerts(boolean b);

    /**
     * Called when individual sections of code want to log information.
     *
     * @param info log information
     */
    void logDebug(String info);

    /**
     * This interface defines the method to be used for logging errors.
     *
     * @param error error to log
     */
    void logError(String error);
}
