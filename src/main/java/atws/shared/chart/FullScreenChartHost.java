/*
 * What the full-screen chart logic needs from its screen: the activity, theme choice, data-ready
 * notification, the subscription provider and opening the order editor. It also acts as a
 * ChartSizeHost and a RecordUpdateListener.
 */
package atws.shared.chart;

import android.app.Activity;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.model.RecordUpdateListener;
import control.OrderSide;
import app.orders.Order;

public interface FullScreenChartHost extends ChartSubscription.ChartSizeHost, RecordUpdateListener {
    Activity getActivity();

    boolean darkTheme();

    void baseNotifyOnData();

    ChartSubscriptionProvider getISubscription();

    void openOrderEditActivity(Double price, Order r, OrderSide newOrderSide);
}
