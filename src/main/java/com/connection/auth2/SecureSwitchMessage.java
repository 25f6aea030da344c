package com.connection.auth2;

import java.util.List;

import utils.AppLog;

/**
 * Server's request (frame 1693) to switch the farm session to secure connect; simple auth rejects
 * it.
 */
public class SecureSwitchMessage {
    private String target;

    public boolean parse(int length, byte[] msg, int offset) {
        List<byte[]> values = TlvBuilder.parse(java.util.Arrays.copyOf(msg, length), offset);
        target = TlvBuilder.string(values, 0);
        return target != null;
    }

    public void reject() {
        AppLog.warning("Secure switch rejected: " + target);
    }
}
