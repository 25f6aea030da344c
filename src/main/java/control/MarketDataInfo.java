package control;

/**
 * The market data status of a row, as the server's status code (see app.control.MarketDataUtils).
 */
public class MarketDataInfo {
    private final String m_status;

    public MarketDataInfo(String status) {
        m_status = status;
    }

    public String getStatus() {
        return m_status;
    }
}
