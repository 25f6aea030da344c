package com.connection.connect;

import java.util.Map;

/**
 * Who is connecting where: shown to the user when a stored token must be unlocked.
 */
public class ConnectionInfo {
    private final String m_userName;
    private final String m_host;
    private final Map<String, String> m_properties;

    public ConnectionInfo(String userName, String host, Map<String, String> properties) {
        m_userName = userName;
        m_host = host;
        m_properties = properties;
    }

    public String userName() {
        return m_userName;
    }

    public String host() {
        return m_host;
    }

    public Map<String, String> properties() {
        return m_properties;
    }
}
