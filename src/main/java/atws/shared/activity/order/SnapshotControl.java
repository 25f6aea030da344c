/*
 * Holds the order data request for one contract id, subscribing to it on start and unsubscribing
 * on stop. A subscribed flag makes repeated start or stop calls do nothing. Updates and failures
 * from that request go through an inner listener to the OrderEntryListener and to optional
 * OrderViewCallbacks, which a screen can attach and detach at any time.
 */
package atws.shared.activity.order;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import app.control.Control;
import app.orders.ContractOrder;
import app.orders.OrderData;
import app.orders.OrderStatusListener;
import app.orders.OrderView;

import java.util.Hashtable;

public class SnapshotControl {

    private OrderEntryListener entryListener;
    private final OrderData orderData;
    private boolean subscribed;
    private StatusListener listener = new StatusListener();

    public SnapshotControl(OrderEntryListener entryListener, Long conId) {
        this.entryListener = entryListener;
        orderData = Control.getInstance().createOrderRequest(conId);
    }

    public OrderData getOrderData() {
        return orderData;
    }

    public OrderView createOrderView(ContractOrder order) {
        return new OrderView.GuardedOrderView(orderData, order);
    }

    /**
     * If data has already arrived, the new callbacks get an immediate update instead of waiting
     * for the next one.
     */
    public void setCallbacks(OrderViewCallbacks callbacks) {
        listener.setCallbacks(callbacks);
        if (orderData.hasData()) {
            listener.onUpdate();
        }
    }

    public void clearCallbacks() {
        listener.setCallbacks(null);
    }

    /**
     * Subscribes only while connected and not yet subscribed, so a call made while disconnected
     * does nothing and can be repeated later. Unless preBuildOrderMainForm is set, the entry
     * listener is closed first.
     */
    public void start(boolean preBuildOrderMainForm) {
        if (orderData != null && !subscribed && Control.getInstance().isConnected()) {
            if (!preBuildOrderMainForm) {
                entryListener.close();
            }
            orderData.subscribe(listener);
            subscribed = true;
        }
    }

    public void stop() {
        if (orderData != null && subscribed) {
            orderData.unsubscribe();
            subscribed = false;
        }
    }

    private class StatusListener implements OrderStatusListener {
        private OrderViewCallbacks callbacks;

        void setCallbacks(OrderViewCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onFail(String errorMessage) {
            // Failures reach the callbacks only when an entry listener exists, while timeouts
            // notify each side independently.
            if (entryListener != null) {
                if (callbacks != null) {
                    callbacks.orderRequestFailed(errorMessage);
                }
                entryListener.showError(errorMessage);
            }
        }

        @Override
        public void onTimeout() {
            final String errorMessage = ResourceStrings.getString(AppResources.StringKey.TIMEOUT);
            if (entryListener != null) {
                entryListener.showError(errorMessage);
            }
            if (callbacks != null) {
                callbacks.orderRequestFailed(errorMessage);
            }
        }

        @Override
        public void onUpdate() {
            // The entry listener is reset before the callbacks copy the order data into the main
            // order.
            entryListener.reset();
            if (callbacks != null) {
                callbacks.updateMainOrderFromOrderData();
            }
        }

        @Override
        public void onChange(@SuppressWarnings("rawtypes") Hashtable warnings, Long showMode, Long lastExchange, String lastExchangeName) {
            entryListener.submitOrder(warnings, showMode, lastExchange, lastExchangeName);
        }
    }
}
