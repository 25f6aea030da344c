package common;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The ids of the orders (or alerts) that an update is about.
 */
public class OrderIdList extends ArrayList<Long> {

    public OrderIdList() {
    }

    public OrderIdList(Collection<Long> ids) {
        super(ids);
    }
}
