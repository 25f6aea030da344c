package com.connection.connect;

/**
 * The address of one socket connection: server id, host, port, whether it uses SSL and whether it
 * carries a login.
 */
public class ConnectionParams {
    private final String m_serverId;
    private final String m_host;
    private final int m_port;
    private final boolean m_ssl;
    private final boolean m_login;

    public ConnectionParams(String serverId, String host, int port, boolean ssl, boolean login) {
        m_serverId = serverId;
        m_host = host;
        m_port = port;
        m_ssl = ssl;
        m_login = login;
    }

    /**
     * The params of the connection settings of a type.
     */
    public static ConnectionParams of(ConnectionType type, boolean login) {
        ConnectionSettings s = ConnectionSettings.get(type);
        return new ConnectionParams(type.name(), s.host(), s.port(), s.ssl(), login);
    }

    public String getServerId() {
        return m_serverId;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public boolean isSsl() {
        return m_ssl;
    }

    public boolean isLogin() {
        return m_login;
    }

    @Override
    public String toString() {
        return "ConnectionParams[" + m_serverId + " " + m_host + ":" + m_port + (m_ssl ? " ssl" : "") + (m_login ? " login" : "") + "]";
    }
}
