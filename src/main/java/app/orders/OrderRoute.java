package app.orders;

/**
 * Where an order is routed (its exchange, or the broker's smart routing): DEFAULT is the route an
 * order takes when none is chosen.
 */
public final class OrderRoute {
    public static final OrderRoute DEFAULT = new OrderRoute("SMART");

    private final String m_name;

    private OrderRoute(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    @Override
    public String toString() {
        return m_name;
    }
}
