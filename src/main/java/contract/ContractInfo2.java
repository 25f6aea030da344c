package contract;

import java.io.Serializable;

/**
 * The describing fields of one contract (symbol, sec type, expiry, strike, right, local symbols)
 * that screens pass each other in their extras to build titles.
 */
public class ContractInfo2 implements Serializable {
    private final String m_symbol;
    private final String m_secType;
    private String m_localSymbol;
    private String m_baseSymbol;
    private String m_baseLocalSymbol;
    private String m_expiry;
    private String m_strike;
    private String m_right;
    private String m_displayName;

    public ContractInfo2(String symbol, String secType) {
        m_symbol = symbol;
        m_secType = secType;
    }

    public String getSymbol() { return m_symbol; }

    public String getSecType() { return m_secType; }

    public String getLocalSymbol() { return m_localSymbol; }

    /** Symbol of the underlying; the contract's own symbol when it has none. */
    public String getBaseSymbol() { return m_baseSymbol != null ? m_baseSymbol : m_symbol; }

    public String getBaseLocalSymbol() { return m_baseLocalSymbol != null ? m_baseLocalSymbol : m_localSymbol; }

    public String getExpiry() { return m_expiry; }

    public String getStrike() { return m_strike; }

    public String getRight() { return m_right; }

    public String getDisplayName() { return m_displayName != null ? m_displayName : m_symbol; }

    public void setLocalSymbols(String localSymbol, String baseSymbol, String baseLocalSymbol) {
        m_localSymbol = localSymbol;
        m_baseSymbol = baseSymbol;
        m_baseLocalSymbol = baseLocalSymbol;
    }

    public void setDisplayName(String displayName) { m_displayName = displayName; }

    @Override
    public String toString() {
        return m_symbol + " " + m_secType + (m_expiry != null ? " " + m_expiry : "") + (m_strike != null ? " " + m_strike + m_right : "");
    }
}
