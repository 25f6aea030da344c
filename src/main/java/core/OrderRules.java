package core;

/**
 * What the account allows for orders of one side ('B' buy, 'S' sell).
 */
public final class OrderRules {
    public static final OrderRules DEFAULT = new OrderRules('B');
    private static final OrderRules SELL = new OrderRules('S');

    private final char m_position;

    private OrderRules(char position) {
        m_position = position;
    }

    /** The side of an order with none given. */
    public char getDefaultPosition() {
        return m_position;
    }

    public static OrderRules forPosition(char position) {
        return position == 'S' ? SELL : DEFAULT;
    }

    /** Orders of this side are not allowed (none is blocked here: the server refuses what it must). */
    public boolean isBlocked() {
        return false;
    }
}
