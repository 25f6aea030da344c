package atws.shared.activity.order;

/**
 * Read access to order fields; only the price can be set.
 */
public interface OrderData {
    Long getOrderId();

    void setPrice(String newPrice);

    Character getSide();

    String getSymbol();

    String getOrderType();

    boolean isManualEntryRequired();

    String getExchange();

    String getTimeInForce();

    String getPrice();

    Number getSize();

    String getAccount();

    String getContractType();

    /** True for a cash quantity (an amount in the currency); null when not known. */
    Boolean getQuantityFlag();

}
