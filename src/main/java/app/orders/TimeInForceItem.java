package app.orders;

/**
 * The entries of a time in force list that are no time in force: filling outside regular trading
 * hours, and using the price management algorithm.
 */
public enum TimeInForceItem {
    USE_ORTH("Fill outside RTH"),
    USE_ALGO("Use price management algo");

    private final String m_text;

    TimeInForceItem(String text) {
        m_text = text;
    }

    public String getText() {
        return m_text;
    }
}
