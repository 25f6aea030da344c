/*
 * Subscription for the modify order screen that keeps a ModifyOrderHelper built from the order
 * key. It forwards each ModifyOrderCallbacks call to that helper, so the order and new price stay
 * with the subscription rather than the activity.
 */
package atws.activity.booktrader;

import app.orders.ContractOrder;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.ModifyOrderCallbacks;
import atws.shared.activity.booktrader.ModifyOrderHelper;

public class ModifyOrderController extends BaseBookTraderController<BookTraderModifyOrderActivity>
        implements ModifyOrderCallbacks {
    private final ModifyOrderHelper logic;

    ModifyOrderController(String orderKey, BaseSubscription.SubscriptionKey key) {
        super(key);
        // The helper gets this controller as its callback target.
        this.logic = new ModifyOrderHelper(this, orderKey);
    }

    @Override
    public void modifyOrder(Long orderId, double oldPrice) {
        logic.modifyOrder(orderId, oldPrice);
    }

    @Override
    public ContractOrder getOrder() {
        return logic.getOrder();
    }

    @Override
    public void setNewPrice(double newPrice) {
        logic.setNewPrice(newPrice);
    }

    @Override
    public double getNewPrice() {
        return logic.getNewPrice();
    }
}
