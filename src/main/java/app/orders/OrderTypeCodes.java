package app.orders;

import orders.OrderType;

/**
 * The server code of an order type, as an order view gives it.
 */
public final class OrderTypeCodes {
    private OrderTypeCodes() {
    }

    public static Object forType(OrderType type) {
        return type != null ? type.getCode() : null;
    }
}
