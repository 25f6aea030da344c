package contract;

import java.io.Serializable;

/**
 * Where a contract trades: its exchange with the symbol and sec type it has there (and its conid,
 * listing exchange and currency, when known).
 */
public class ContractExchange implements Serializable {
    private final String m_conid;
    private final String m_exchange;
    private final String m_listingExchange;
    private final String m_symbol;
    private final String m_secType;
    private final String m_currency;

    public ContractExchange(String conid, String exchange, String listingExchange, String symbol, String secType, String currency) {
        m_conid = conid;
        m_exchange = exchange;
        m_listingExchange = listingExchange;
        m_symbol = symbol;
        m_secType = secType;
        m_currency = currency;
    }

    public String exchange() {
        return m_exchange;
    }

    public String symbol() {
        return m_symbol;
    }

    @Override
    public String toString() {
        return m_symbol + "@" + m_exchange + (m_secType != null ? " " + m_secType : "");
    }
}
