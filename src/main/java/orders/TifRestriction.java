package orders;

import app.orders.TifOrder;
import utils.ObjectList;

/**
 * A time in force that the chosen order type does not allow, with the order types that allow it.
 */
public class TifRestriction {
    private final TifOrder m_tif;
    private final ObjectList m_allowedOrderTypes;

    public TifRestriction(TifOrder tif, ObjectList allowedOrderTypes) {
        m_tif = tif;
        m_allowedOrderTypes = allowedOrderTypes;
    }

    public TifOrder getTif() {
        return m_tif;
    }

    /** The allowed types (orders.OrderType). */
    public ObjectList getAllowedOrderTypes() {
        return m_allowedOrderTypes;
    }
}
