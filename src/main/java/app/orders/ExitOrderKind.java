package app.orders;

import orders.OrderType;

/**
 * The legs that can be attached to an order to exit it, with the order type each one has unless
 * the user picks another.
 */
public enum ExitOrderKind {
    PROFIT_TAKER(OrderType.LIMIT),
    STOP(OrderType.STOP);

    private final OrderType m_orderType;

    ExitOrderKind(OrderType orderType) {
        m_orderType = orderType;
    }

    public OrderType getOrderType() {
        return m_orderType;
    }
}
