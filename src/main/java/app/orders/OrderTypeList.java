package app.orders;

import java.util.ArrayList;

import orders.OrderType;

/**
 * The order types a contract allows, in the order the server gave them.
 */
public class OrderTypeList extends ArrayList<OrderTypeHolder> {

    /** The entry of a server code, or null. */
    public OrderTypeHolder lookup(String key) {
        for (OrderTypeHolder h : this) {
            if (h.getKey().equals(key)) {
                return h;
            }
        }
        return null;
    }

    /** The entry of a type, or null. */
    public OrderTypeHolder findFor(OrderType type) {
        return type != null ? lookup(type.getCode()) : null;
    }
}
