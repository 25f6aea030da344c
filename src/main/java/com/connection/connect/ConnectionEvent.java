package com.connection.connect;

/**
 * A change of a connection's state, with an optional message (e.g. why it was dropped).
 */
public class ConnectionEvent {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;
    public static final int LOGGED_IN = 3;

    private final int m_state;
    private final String m_message;
    private final Throwable m_cause;

    public ConnectionEvent(int state, String message) {
        this(state, message, null);
    }

    public ConnectionEvent(int state, String message, Throwable cause) {
        m_state = state;
        m_message = message;
        m_cause = cause;
    }

    /** What ended the connection, when an exception did. */
    public Throwable cause() {
        return m_cause;
    }

    public int state() {
        return m_state;
    }

    public boolean isDisconnect() {
        return m_state == DISCONNECTED;
    }

    public boolean hasMessage() {
        return m_message != null;
    }

    public String message() {
        return m_message;
    }

    @Override
    public String toString() {
        return "ConnectionEvent[" + m_state + (m_message != null ? " " + m_message : "") + "]";
    }
}
