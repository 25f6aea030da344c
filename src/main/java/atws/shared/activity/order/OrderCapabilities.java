/*
 * Reports whether an order is new and whether manual order time is supported.
 */
package atws.shared.activity.order;

public interface OrderCapabilities {

    boolean isNewOrder();

    boolean isManualOrderTimeSupported();
}
