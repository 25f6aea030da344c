package app.orders;

import orders.OrderType;

/**
 * An order type as an entry of the order types a contract allows: its server code (key) and the
 * type it names. Two holders of one code are equal.
 */
public class OrderTypeHolder {
    private final String m_key;

    public OrderTypeHolder(String key) {
        m_key = key == null ? "" : key;
    }

    public String getKey() {
        return m_key;
    }

    public OrderType getOrderType() {
        return OrderType.fromCode(m_key);
    }

    public static boolean isEmpty(OrderTypeHolder holder) {
        return holder == null || OrderType.isEmpty(holder.getOrderType());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OrderTypeHolder && m_key.equals(((OrderTypeHolder) o).m_key);
    }

    @Override
    public int hashCode() {
        return m_key.hashCode();
    }

    @Override
    public String toString() {
        OrderType t = getOrderType();
        return OrderType.isKnown(t) ? t.getDisplayName() : m_key;
    }
}
