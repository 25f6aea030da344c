package app.net;

/**
 * Options of a ping request: how long to wait for its answer.
 */
public class RequestOptions {
    public static final long DEFAULT_TIMEOUT = 10000L;

    private final long m_timeoutMillis;

    private RequestOptions(long timeoutMillis) {
        m_timeoutMillis = timeoutMillis;
    }

    public static RequestOptions create() {
        return new RequestOptions(DEFAULT_TIMEOUT);
    }

    public long getTimeoutMillis() {
        return m_timeoutMillis;
    }
}
