package atws.shared.activity.order;

/**
 * Read access to order fields; only the label can be set.
 */
public interface OrderData {
    Long getOrderId();

    void setLabel(String newLabel);

    Character getSide();

    String getSymbol();

    String getCurrency();

    boolean isAutoCancel();

    String getExchange();

    String getTimeInForce();

    String getStatus();

    Number getQuantity();

}
