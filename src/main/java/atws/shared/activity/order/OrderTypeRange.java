package atws.shared.activity.order;

import java.util.ArrayList;
import java.util.List;

import app.orders.OrderTypeHolder;
import orders.OrderType;

/**
 * The order types the simplified order entry offers as tabs: limit and market, and the order's
 * own type when it is another one.
 */
final class OrderTypeRange {
    private OrderTypeRange() {
    }

    static List<OrderTypeHolder> build(OrderTypeHolder selected, List<OrderTypeHolder> current) {
        List<OrderTypeHolder> range = new ArrayList<>();
        range.add(new OrderTypeHolder(OrderType.LIMIT.getCode()));
        range.add(new OrderTypeHolder(OrderType.MARKET.getCode()));
        if (selected != null && !range.contains(selected)) {
            range.add(selected);
        }
        return range;
    }
}
