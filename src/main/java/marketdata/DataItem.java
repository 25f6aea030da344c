package marketdata;

/**
 * A keyed text item: a predefined message (key, text), or a market data availability notice (the
 * exchange and the kind of data, e.g. "delayed", that the notice is about).
 */
public class DataItem {
    private final String m_key;
    private final String m_displayText;
    private final String m_exchange;
    private final String m_requestType;

    public DataItem(String key, String displayText) {
        this(key, displayText, null, null);
    }

    public DataItem(String key, String displayText, String exchange, String requestType) {
        m_key = key;
        m_displayText = displayText;
        m_exchange = exchange;
        m_requestType = requestType;
    }

    public String getKey() {
        return m_key;
    }

    public String getDisplayText() {
        return m_displayText;
    }

    public String getExchange() {
        return m_exchange;
    }

    public String getRequestType() {
        return m_requestType;
    }

    @Override
    public String toString() {
        return m_key + ": " + m_displayText;
    }
}
