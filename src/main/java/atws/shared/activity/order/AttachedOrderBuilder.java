package atws.shared.activity.order;

import app.orders.Order;
import orders.OrderType;

/**
 * An order attached to a parent order: a profit taker (limit) or a stop loss. While locked its
 * price follows the parent's.
 */
public class AttachedOrderBuilder {
    private final Order m_order;
    private final boolean m_profitTaker;
    private boolean m_locked;

    public AttachedOrderBuilder(Order order, boolean profitTaker) {
        m_order = order;
        m_profitTaker = profitTaker;
    }

    public Order getOrder() {
        return m_order;
    }

    public boolean isProfitTaker() {
        return m_profitTaker;
    }

    public boolean isLocked() {
        return m_locked;
    }

    public void setLocked(boolean locked) {
        m_locked = locked;
    }

    /**
     * Order types the chart can show as a line with a price.
     */
    public static boolean isChartOrderType(OrderType type) {
        return type == OrderType.LIMIT || type == OrderType.STOP || type == OrderType.STOP_LIMIT
                || type == OrderType.TRAILING || type == OrderType.TRAILING_LIMIT;
    }

    public static boolean isTrailingType(OrderType type) {
        return type != null && type.isTrailing();
    }
}
