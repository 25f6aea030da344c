package model;

/**
 * Names one contract for a market data, chart or order subscription by its "conid@exchange" text
 * (the conidEx). A combo's conid part lists its legs separated by ';'.
 */
public class ActivityModel {
    private final String m_conidExchange;
    private final boolean m_disposed;

    public ActivityModel(String conidExchange) {
        this(conidExchange, false);
    }

    /**
     * @param disposed true for a model whose subscription is already released
     */
    public ActivityModel(String conidExchange, boolean disposed) {
        m_conidExchange = conidExchange == null ? "" : conidExchange.trim();
        m_disposed = disposed;
    }

    public ActivityModel(int conid, String exchange) {
        this(exchange == null || exchange.isEmpty() ? String.valueOf(conid) : conid + "@" + exchange);
    }

    public String getConidExchange() {
        return m_conidExchange;
    }

    public String getKey() {
        return m_conidExchange;
    }

    public String getId() {
        return m_conidExchange;
    }

    public int getConid() {
        return parseConid(m_conidExchange);
    }

    /** A leg of a combo: the contract it trades. */
    public static class Leg {
        private final ActivityModel m_contract;

        Leg(ActivityModel contract) {
            m_contract = contract;
        }

        public ActivityModel contract() {
            return m_contract;
        }
    }

    /** The legs of a combo (conids split by ';'); none for a single contract. */
    public java.util.List<Leg> legs() {
        java.util.List<Leg> legs = new java.util.ArrayList<>();
        if (isCombo()) {
            for (String conid : conidPart(m_conidExchange).split(";")) {
                legs.add(new Leg(new ActivityModel(exchangeOf(m_conidExchange).isEmpty() ? conid : conid + "@" + exchangeOf(m_conidExchange))));
            }
        }
        return legs;
    }

    public boolean isDisposed() {
        return m_disposed;
    }

    public boolean isCombo() {
        return conidPart(m_conidExchange).indexOf(';') >= 0;
    }

    private static String conidPart(String conidEx) {
        int at = conidEx.indexOf('@');
        return at >= 0 ? conidEx.substring(0, at) : conidEx;
    }

    /** The conid of "123@EXCH" (123); 0 when there is none or it is a combo. */
    public static int parseConid(String conidEx) {
        if (conidEx == null) {
            return 0;
        }
        try {
            return Integer.parseInt(conidPart(conidEx.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The exchange of "123@EXCH" ("EXCH"); "" without one. */
    public static String exchangeOf(String conidEx) {
        int at = conidEx == null ? -1 : conidEx.indexOf('@');
        return at >= 0 ? conidEx.substring(at + 1) : "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ActivityModel && m_conidExchange.equals(((ActivityModel) o).m_conidExchange);
    }

    @Override
    public int hashCode() {
        return m_conidExchange.hashCode();
    }

    @Override
    public String toString() {
        return m_conidExchange;
    }
}
