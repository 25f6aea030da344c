/*
 * Gives access to the order model behind a chart, the activity's chart subscription and the
 * controller that hosts it.
 */
package atws.shared.chart;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.model.OrderModel;

public interface ChartSubscriptionProvider {
    void setChartSubscription(OrderModel s);

    OrderModel getChartSubscription();

    ChartSubscription getActivityBase();

    DelegatingActivityController getHost();
}
