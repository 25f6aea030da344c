package atws.shared.activity.order;

/**
 * The status of an order as the order lists and charts read it.
 */
public interface IOrderData {
    Long getOrderId();

    Character getSide();

    boolean isCashQuantity();

    String getAccount();

    String getOrderType();

    String getTif();

    String getSecurityType();

    Number getImpact();

    void setLabel(String label);

    String getPriceLabel();
}
