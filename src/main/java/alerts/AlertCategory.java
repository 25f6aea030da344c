package alerts;

/**
 * The kinds of alert conditions, by the id the server knows them under.
 */
public enum AlertCategory {
    PRICE(1), TIME(3), MARGIN(4), TRADE(5), VOLUME(6), ORDER(8);

    private final int m_id;

    AlertCategory(int id) {
        m_id = id;
    }

    public int getId() {
        return m_id;
    }

    /** The id as text, as alert requests carry it. */
    public String getCode() {
        return String.valueOf(m_id);
    }
}
