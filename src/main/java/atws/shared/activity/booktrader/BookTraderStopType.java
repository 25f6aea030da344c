package atws.shared.activity.booktrader;

import orders.OrderType;

/**
 * A choice of the stop order type of the book trader's stop (stop or stop limit), shown by its name.
 */
public class BookTraderStopType {
    private final OrderType m_orderType;

    public BookTraderStopType(OrderType orderType) {
        m_orderType = orderType;
    }

    public OrderType orderType() {
        return m_orderType;
    }

    @Override
    public String toString() {
        return m_orderType.getDisplayName();
    }
}
