package com.connection.auth2;

import com.connection.connect.ConnectionInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import utils.AppLog;

/**
 * The login asks the user to unlock the stored token; the UI answers with setAuthProcessors().
 */
public class PermanentTokenRequest {
    private static final long WAIT_MINUTES = 5;
    private final ConnectionInfo connectionInfo;
    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile AuthHandler authProcessors;

    public PermanentTokenRequest(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public ConnectionInfo connectionInfo() {
        return connectionInfo;
    }

    public void setAuthProcessors(AuthHandler handler) {
        authProcessors = handler;
        answered.countDown();
    }

    /** Waits for the user's answer; null when none came. */
    public AuthHandler awaitAuthProcessors() {
        try {
            if (!answered.await(WAIT_MINUTES, TimeUnit.MINUTES)) {
                AppLog.warning("PermanentTokenRequest: no answer");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return authProcessors;
    }
}
