package utils;

import java.util.ArrayList;

/**
 * A copy of the live orders taken at one moment, so the chart can work on it while the orders change.
 */
public class OrdersSnapshot extends ArrayList<Object> {

    public OrdersSnapshot(Iterable<?> orders) {
        if (orders != null) {
            synchronized (orders) {
                for (Object o : orders) {
                    add(o);
                }
            }
        }
    }
}
