package data.account.type;

/**
 * The kinds of account data the account screen pages through, in page order. The name is both the
 * page title and the id the toggle and the account data request use.
 */
public class DataType {
    public static final DataType BALANCES = new DataType("Balances");
    public static final DataType MARGIN = new DataType("Margin");
    public static final DataType FUNDS = new DataType("Funds");
    public static final DataType MARKET_VALUE = new DataType("Market Value");

    public static final DataType[] VALUES = {BALANCES, MARGIN, FUNDS, MARKET_VALUE};

    private final String m_name;

    private DataType(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
