package contract;

/**
 * Where a contract is quoted: its exchange (primary), the exchange of its best bid and offer
 * (secondary), and whether its trades there are free of commission.
 */
public class ExchangeInfo {
    private final String m_primary;
    private final String m_secondary;
    private final boolean m_commissionFree;

    public ExchangeInfo(String primary, String secondary, boolean commissionFree) {
        m_primary = primary;
        m_secondary = secondary;
        m_commissionFree = commissionFree;
    }

    public String getPrimary() {
        return m_primary;
    }

    public String getSecondary() {
        return m_secondary;
    }

    public boolean isCommissionFree() {
        return m_commissionFree;
    }
}
