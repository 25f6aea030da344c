package account;

/**
 * How an order of an account group is shared out among its accounts, by the server's code.
 */
public enum OrderAllocation {
    EqualQuantity('E', "Equal Quantity"),
    NetLiq('N', "Net Liquidation"),
    AvailableEquity('A', "Available Equity"),
    PctChange('P', "Percent Change");

    private final char m_code;
    private final String m_methodName;

    OrderAllocation(char code, String methodName) {
        m_code = code;
        m_methodName = methodName;
    }

    public String getMethodName() {
        return m_methodName;
    }

    /** The method of a code, or null. */
    public static OrderAllocation fromCode(char code) {
        for (OrderAllocation a : values()) {
            if (a.m_code == code) {
                return a;
            }
        }
        return null;
    }
}
