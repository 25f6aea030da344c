/*
 * Receives the result of one authentication attempt, tagged with the id from callUid(); the coded
 * failure by default drops the code and forwards the rest to authFailed.
 */
package com.ib.fingerprint;

public interface FingerprintAuthCallback {
    void authSucceedWithFingerprint(long callUid);
    void authSucceedWithPin(long callUid);
    void authFailed(String message, long callUid, boolean triggerLockAuth);
    default void authFailedWithCode(int code, String message, long callUid, boolean triggerLockAuth) {
        authFailed(message, callUid, triggerLockAuth);
    }
    long callUid();
}
