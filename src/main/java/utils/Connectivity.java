package utils;

import app.control.Control;
import core.ClientSession;

/**
 * Whether the device has a network (online) and whether the session's connection is down for now
 * (suspended).
 */
public final class Connectivity {
    public static final Connectivity instance = new Connectivity();

    private Connectivity() {
    }

    public boolean isOnline() {
        ClientSession session = ClientSession.getCurrent();
        return session == null || session.isOnline();
    }

    public boolean isSuspended() {
        return !Control.getInstance().isConnected();
    }
}
