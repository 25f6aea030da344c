package control;

/**
 * The side of an order, trade or price line: buy, sell, or none. Codes on the wire are 'B' and 'S'.
 */
public enum OrderSide {
    BUY('B', "Buy"), SELL('S', "Sell"), NONE(' ', "");

    private final char m_code;
    private final String m_displayName;

    OrderSide(char code, String displayName) {
        m_code = code;
        m_displayName = displayName;
    }

    /** The side of a code; NONE for null or an unknown code. */
    public static OrderSide fromCode(Character code) {
        if (code != null) {
            char c = Character.toUpperCase(code);
            for (OrderSide s : values()) {
                if (s.m_code == c && s != NONE) {
                    return s;
                }
            }
        }
        return NONE;
    }

    public char getCode() {
        return m_code;
    }

    /** The side of a code's first character; NONE for null or empty text. */
    public static OrderSide fromCode(String code) {
        return fromCode(code == null || code.isEmpty() ? null : Character.valueOf(code.charAt(0)));
    }

    /** What the side did once the order filled: "Bought", "Sold". */
    public String getPastTenseName() {
        return this == BUY ? "Bought" : this == SELL ? "Sold" : m_displayName;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public boolean isBuy() {
        return this == BUY;
    }

    public boolean isSell() {
        return this == SELL;
    }

    /** A buy opens or adds to a long position. */
    public boolean isLong() {
        return this == BUY;
    }

    /** Whether the contract's description can stand for the action (a real side). */
    public boolean usesDescription() {
        return this != NONE;
    }

    public OrderSide opposite() {
        return this == BUY ? SELL : this == SELL ? BUY : NONE;
    }
}
