package orders;

/**
 * What a chart order line shows of an order: type, side, description, price and status.
 */
public interface OrderData {
    String getOrderType();

    Character getSideCode();

    String getOrderDescription();

    String getDisplayPrice();

    String getOrderStatus();
}
