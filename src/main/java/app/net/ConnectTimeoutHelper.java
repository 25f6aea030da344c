package app.net;

import com.connection.connect.ConnectionParams;

/**
 * How long a socket may take to connect, and which port it connects to.
 */
public class ConnectTimeoutHelper {
    public static final long DEFAULT_CONNECT_TIMEOUT = 15000L;

    private static final ConnectTimeoutHelper s_instance = new ConnectTimeoutHelper();

    private volatile long m_connectTimeout = DEFAULT_CONNECT_TIMEOUT;

    public static ConnectTimeoutHelper getInstance() {
        return s_instance;
    }

    public long getConnectTimeout() {
        return m_connectTimeout;
    }

    public void setConnectTimeout(long millis) {
        m_connectTimeout = millis;
    }

    public static int getPort(ConnectionParams params) {
        return params.getPort();
    }
}
