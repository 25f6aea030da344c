package text;

import app.orders.TifOrder;

/**
 * The labels an order form starts with.
 */
public final class Labels {
    private Labels() {
    }

    /** The time in force of an order with none chosen. */
    public static String defaultLabel() {
        return TifOrder.DEFAULT.getCode();
    }
}
