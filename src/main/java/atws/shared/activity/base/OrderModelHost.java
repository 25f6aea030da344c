package atws.shared.activity.base;

import atws.shared.model.OrderModel;

/**
 * Holds the order model of a quote header.
 */
public interface OrderModelHost {
    OrderModel getOrderModel();

    void setOrderModel(OrderModel orderModel);
}
