package com.connection.connect;

import messages.FeatureUpdateMessage;

/**
 * Told about what arrives on a connection. Every method does nothing unless overridden.
 * A listener made with a connection registers itself on it.
 */
public abstract class MessageListener {
    private final String m_name;

    protected MessageListener() {
        this(null, null);
    }

    protected MessageListener(String name, Connection connection) {
        m_name = name;
        if (connection != null) {
            connection.addListener(this);
        }
    }

    public String getName() {
        return m_name;
    }

    /**
     * Some message arrived (called before the typed calls below).
     */
    public void onMessage() {
    }

    public void onMessage(FeatureUpdateMessage message) {
    }

    /**
     * The server sent a logout, possibly with a redirect.
     */
    public void onMessage(LogoutRequest request) {
    }

    /**
     * A line about the connection's state, e.g. "connected", "disconnected: reason".
     */
    public void onStatus(String status) {
    }

    public void onEvent(ConnectionEvent event) {
    }
}
