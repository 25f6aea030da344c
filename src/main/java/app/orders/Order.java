package app.orders;

import utils.Entity;

/**
 * One working or filled order as the orders feed reports it (one block of the reply: ORDER_ID,
 * ORDER_TYPE, SIDE, ORDER_DESCRIPTION, PRICE, ORDER_STATUS, CUM_FILL, LAST_PRICE = average fill price).
 */
public class Order implements Entity {
    private final Long m_orderId;
    private final String m_orderType;
    private final Character m_sideCode;
    private final String m_description;
    private final String m_displayPrice;
    private final String m_status;
    private final Double m_filledSize;
    private final String m_filledPrice;
    private String m_conidExch;
    private String m_account;

    public Order(Long orderId, String orderType, Character sideCode, String description, String displayPrice,
                 String status, Double filledSize, String filledPrice) {
        m_orderId = orderId;
        m_orderType = orderType;
        m_sideCode = sideCode;
        m_description = description;
        m_displayPrice = displayPrice;
        m_status = status;
        m_filledSize = filledSize;
        m_filledPrice = filledPrice;
    }

    public Long getOrderId() { return m_orderId; }

    public String getOrderType() { return m_orderType; }

    public Character getSideCode() { return m_sideCode; }

    /** E.g. "LMT @ 12.5". */
    public String getDescription() { return m_description; }

    public String getDisplayPrice() { return m_displayPrice; }

    public String getStatus() { return m_status; }

    public Number getFilledSize() { return m_filledSize; }

    public String getFilledPrice() { return m_filledPrice; }

    /** The contract ("conid@exchange") and account of the order, when the feed told them. */
    public String getConidExch() { return m_conidExch; }

    public String orderTypeCode() { return m_orderType; }

    /** The cash amount of an order for an amount of money; the feed tells none, so null. */
    public Number cashQty() { return null; }

    /** The option details of an order for an option; the feed tells none, so null. */
    public Object optionDetails() { return null; }

    public String account() { return m_account; }

    public Order setContract(String conidExch, String account) {
        m_conidExch = conidExch;
        m_account = account;
        return this;
    }

    // --- the live orders feed: one block of its reply per order, the fields above and the columns asked for

    private final java.util.Map<Integer, String> m_columns = new java.util.HashMap<>();
    private Long m_parentId;
    private String m_symbol;
    private int m_tick;

    /**
     * The order of a block of the live orders feed (columns.ColumnIds tags carry the columns);
     * previous is the order's state before, whose last price gives the direction of the tick.
     */
    public static Order fromBlock(messages.MessageBlock block, Order previous) {
        Order o = new Order(parseId(messages.fields.FieldKeys.ORDER_ID.get(block)), messages.fields.FieldKeys.ORDER_TYPE.get(block),
                messages.fields.FieldKeys.SIDE.get(block), messages.fields.FieldKeys.ORDER_DESCRIPTION.get(block),
                messages.fields.FieldKeys.PRICE.getText(block), messages.fields.FieldKeys.ORDER_STATUS.get(block),
                messages.fields.FieldKeys.CUM_FILL.get(block), messages.fields.FieldKeys.LAST_PRICE.get(block));
        o.setContract(messages.fields.FieldKeys.CONID_EX.get(block), messages.fields.FieldKeys.ACCOUNT.get(block));
        o.m_parentId = parseId(messages.fields.FieldKeys.PARENT_ORDER_ID.get(block));
        o.m_symbol = messages.fields.FieldKeys.SYMBOL.get(block);
        for (messages.Field f : block.fields()) {
            if (f.getTag() < 100) {
                o.m_columns.put(f.getTag(), f.getValue());
            }
        }
        Double last = number(o.getLastPriceText());
        Double before = previous != null ? number(previous.getLastPriceText()) : null;
        o.m_tick = last == null || before == null ? (previous != null ? previous.m_tick : 0) : (int) Math.signum(last - before);
        return o;
    }

    private static Long parseId(String text) {
        try {
            return text == null || text.isEmpty() ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double number(String text) {
        try {
            return text == null || text.isEmpty() ? null : Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A quantity as the lists show it: whole numbers without a fraction. */
    private static Number quantity(Double q) {
        return q == null ? null : q == Math.rint(q) ? (Number) Long.valueOf(q.longValue()) : q;
    }

    /** The text of a column of the feed (columns.ColumnIds), or null. */
    public String getColumnText(int columnId) {
        return m_columns.get(columnId);
    }

    public Long getParentId() { return m_parentId; }

    public String getSymbol() { return m_symbol; }

    public String getLastPriceText() { return getColumnText(columns.ColumnIds.LAST_PRICE); }

    public String getFillPriceText() { return getColumnText(columns.ColumnIds.FILL_PRICE); }

    /** The direction of the last price's latest move: 1 up, -1 down, 0 none. */
    public int getTickValue() { return m_tick; }

    public String getOrderTypeText() { return getColumnText(columns.ColumnIds.ORDER_TYPE); }

    public String getOrderTypeCode() { return m_orderType; }

    public Number getFilledQuantity() { return quantity(m_filledSize); }

    public Number getTotalQuantity() { return quantity(number(getColumnText(columns.ColumnIds.QUANTITY))); }

    @Override
    public String toString() {
        return "Order[" + m_orderId + " " + m_description + " " + m_status + "]";
    }
}
