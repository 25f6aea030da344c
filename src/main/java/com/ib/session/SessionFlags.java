/*
 * Read and change session state: activity, lock, login, which unlock methods are enabled, and the
 * retry count.
 */
package com.ib.session;

public interface SessionFlags {
    boolean isSessionActive();
    boolean isLocked();
    boolean isLoggedIn();
    boolean isFingerprintEnabled();
    boolean isPinEnabled();
    boolean isBiometricEnabled();
    void clearSession();
    void setFingerprintEnabled(boolean enabled);
    void setPinEnabled(boolean enabled);
    int getRetryCount();
}
