/*
 * Specialises the live orders table for alerts by installing an AlertTableModel, which receives
 * this table as both constructor arguments. Each incoming order entity becomes an AlertRow
 * wrapping the Order and its existing order row. Messages go to the alerts view of the registered
 * alerts subscription, and the empty-state text is the no-alerts string.
 */
package atws.shared.activity.alerts;

import android.content.Context;
import android.widget.Toast;

import atws.shared.AppResources.StringKey;
import atws.shared.activity.liveorders.LiveOrdersTable;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.TableScroller;
import data.rows.OrderRowModel;
import model.orders.alerts.AlertRow;
import model.orders.alerts.AlertTableModel;
import model.orders.alerts.OrderRow;
import app.orders.Order;
import utils.Entity;

public class AlertsTable extends LiveOrdersTable<AlertTableModel> {

    public AlertsTable(final TableScroller scroller) {
        setModel(new AlertTableModel(this, this));
    }

    @Override
    public void showMessage(final String msg) {
        AlertsSubscription alertsSubscription = AppHolder.instance().getActivityHolder().getAlertsSubscription();
        // When no alerts subscription is registered in the activity holder, the message falls back
        // to a long toast on the application context.
        if (alertsSubscription != null) {
            alertsSubscription.getAlertsView().showError(msg);
        } else {
            Context context = AppHolder.instance().getContext();
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reloads the alerts model.
     */
    public void refresh() {
        getModel().reload();
    }

    @Override
    public OrderRowModel createRow(Entity order, OrderRowModel orderRowModel) {
        return buildRow(order, orderRowModel);
    }

    public OrderRow buildRow(Entity order, OrderRowModel orderRowModel) {
        // Both casts assume an Order and an OrderRow are passed; any other type throws
        // ClassCastException.
        return new AlertRow((Order) order, (OrderRow) orderRowModel);
    }

    @Override
    public String getEmptyMessage() {
        return ResourceStrings.getString(StringKey.NO_ALERTS);
    }
}
