package app.orders;

/**
 * The user's order defaults: the time in force of the user's preset, as the last order rules brought it (DAY before
 * any did).
 */
public final class OrderDefaults {
    private final String m_timeInForce;

    public OrderDefaults(String timeInForce) {
        m_timeInForce = timeInForce;
    }

    public String getTimeInForce() {
        return m_timeInForce;
    }
}
