package app.orders;

/**
 * The entries of an order type list that are no order type: the assistant's key, editing the
 * presets, the mid-price help.
 */
public enum OrderTypeItem {
    IBOT_KEY("Ask the assistant"),
    EDIT_PRESET("Edit presets"),
    MIDPRICE("What is mid-price?");

    private final String m_text;

    OrderTypeItem(String text) {
        m_text = text;
    }

    public String getText() {
        return m_text;
    }
}
