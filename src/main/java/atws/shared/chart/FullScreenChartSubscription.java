/*
 * Links an order record to the chart's order model and to the controller's handler, seen as a
 * ChartSubscription. The constructor registers the record with that handler at once. The order
 * model must be set through setChartSubscription before bindListener, subscribe or unsubscribe,
 * because each dereferences it.
 */
package atws.shared.chart;

import android.app.Activity;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;
import utils.AppLog;
import app.control.OrderRecord;

public class FullScreenChartSubscription implements ChartSubscriptionProvider {
    private OrderModel chartSubscription;
    private final OrderRecord r;
    private final DelegatingActivityController controller;

    public OrderModel getChartSubscription() {
        return chartSubscription;
    }

    public void setChartSubscription(OrderModel s) {
        chartSubscription = s;
    }

    public FullScreenChartSubscription(DelegatingActivityController host, OrderRecord r) {
        this.r = r;
        controller = host;
        getActivityBase().setRecord(r.getActivityModel(), r);
    }

    @Override
    public ChartSubscription<?> getActivityBase() {
        // Casts the controller's current handler on every call, so the handler must be a
        // ChartSubscription.
        return (ChartSubscription) (controller.getHandler());
    }

    @Override
    public DelegatingActivityController getHost() {
        return controller;
    }

    public void bindListener(RecordUpdateListener l) {
        chartSubscription.setListener(l);
        chartSubscription.setContract(r);
    }

    /**
     * Clears only the model's listener; the contract set in bindListener stays.
     */
    public void clearListener(Activity activity) {
        chartSubscription.setListener(null);
    }

    /**
     * Adds the order model as a listener on the record; unsubscribe removes it, so the two calls
     * should be paired.
     */
    public void subscribe() {
        r.addListener(chartSubscription);
        AppLog.log("FullScreenChartSubscription subscribed", true);
    }

    public void unsubscribe() {
        r.removeListener(chartSubscription);
        AppLog.log("FullScreenChartSubscription unsubscribed", true);
    }
}
