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
    private String m_exchange;
    private String m_companyName;
    private boolean m_hasOptions;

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

    /**
     * What the screen was opened with beyond the contract's name (its symbol or company), e.g. a working order's description;
     * else null. A contract opened with its company's name (from a search, a list or a position) has none: its description
     * (a future's expiry) is what the price panel already shows from the quote.
     */
    public String getTitle() {
        return m_displayName == null || m_displayName.equals(m_symbol) || m_companyName != null && !m_companyName.isEmpty() ? null : m_displayName;
    }

    public void setLocalSymbols(String localSymbol, String baseSymbol, String baseLocalSymbol) {
        m_localSymbol = localSymbol;
        m_baseSymbol = baseSymbol;
        m_baseLocalSymbol = baseLocalSymbol;
    }

    public void setDisplayName(String displayName) { m_displayName = displayName; }

    /** Where the contract trades, its company and whether options are listed on it, as the contract search found them. */
    public void setListing(String exchange, String companyName, boolean hasOptions) {
        m_exchange = exchange;
        m_companyName = companyName;
        m_hasOptions = hasOptions;
    }

    public String exchange() { return m_exchange; }

    public boolean hasOptions() { return m_hasOptions; }

    public String displaySymbol() { return m_symbol; }

    public String shortDescription() { return m_displayName; }

    public String longDescription() { return m_companyName; }

    /** The line under the contract's description: its company. */
    public String subtitle() { return m_companyName; }

    /** The prefix of a prefixed contract's description; none here. */
    public String prefix() { return null; }

    public String typeKey() { return m_secType; }

    /** The model of a combo's legs; null for a single contract. */
    public model.ActivityModel comboInfo() { return null; }

    /** The legs of a combo ("<br>"-separated); null for a single contract. */
    public String getLegs() { return null; }

    public boolean isCombo() { return ContractInfo.COMBO.matches(m_secType); }

    public boolean isBond() { return ContractInfo.BOND.matches(m_secType); }

    public boolean isMutualFund() { return ContractInfo.FUND.matches(m_secType); }

    /** Combos have no market data of their own. */
    public boolean excludesMarketData() { return isCombo(); }

    /** A contract that is what its symbol says (a stock, a currency pair, an index): no subtitle. */
    public boolean isSimple() {
        ContractInfo type = ContractInfo.fromKey(m_secType);
        return type == ContractInfo.STOCK || type == ContractInfo.FOREX || type == ContractInfo.INDEX;
    }

    /** The description of a quote's contract: its symbol and description. */
    public static String describe(app.control.OrderRecord record) {
        String symbol = record.getSymbol();
        String description = record.getContractDescription();
        return symbol == null ? description : description == null || description.equals(symbol) ? symbol : symbol + " " + description;
    }

    @Override
    public String toString() {
        return m_symbol + " " + m_secType + (m_expiry != null ? " " + m_expiry : "") + (m_strike != null ? " " + m_strike + m_right : "");
    }
}
