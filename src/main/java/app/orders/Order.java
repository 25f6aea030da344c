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

    @Override
    public String toString() {
        return "Order[" + m_orderId + " " + m_description + " " + m_status + "]";
    }
}
