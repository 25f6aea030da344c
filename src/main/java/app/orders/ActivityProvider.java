package app.orders;

import java.util.ArrayList;
import java.util.List;

/**
 * The order columns whose values are read from order requests, in the order they were made.
 */
public final class ActivityProvider {
    private static final List<AbstractOrderColumn> s_columns = new ArrayList<AbstractOrderColumn>();

    private ActivityProvider() {
    }

    static synchronized void register(AbstractOrderColumn column) {
        s_columns.add(column);
    }
}
