/*
 * Base activity for screens that list child orders from a LiveOrdersModel in the activity's list
 * view. initOrdersList builds the adapter once and wires it to the model, the list and item
 * clicks. updateOrdersTableHeight resizes the list and shows the orders label only when there are
 * rows, so initOrders must have found the label beforehand. A click opens order editing for orders
 * that are active or have no status, after a full-authentication check. Each subclass decides how
 * child navigation is disabled.
 */
package atws.activity.orders;

import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import atws.activity.contractdetails.ChildOrdersAdapter;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.TableAdapter;
import atws.shared.util.ViewUtils;
import atws.ui.table.TableListActivity;

import utils.AppLog;

import app.orders.Order;
import app.orders.OrderStatus;

public abstract class BaseWitchChildOrdersActivity<T extends BaseSubscription<?>> extends TableListActivity<T> {
    private ChildOrdersAdapter m_ordersAdapter;
    private View m_ordersLabel;

    @Override
    public TableAdapter adapter() {
        return m_ordersAdapter;
    }

    public View ordersLabel() {
        return m_ordersLabel;
    }

    /**
     * False until initOrdersList has created the adapter, and false while the model has no rows.
     */
    public boolean hasChildOrders() {
        return m_ordersAdapter != null && m_ordersAdapter.getCount() > 0;
    }

    /**
     * True only for SDK levels below N_MR1, which means Android 7.0 and earlier. Android 7.1 does
     * not count.
     */
    protected static boolean isAndroid7OrOlder() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1;
    }

    public void updateOrdersTableHeight() {
        // The list height follows the adapter's current rows, and the label's visibility then
        // follows whether any rows exist.
        ViewUtils.updateListHeight(m_ordersAdapter, getList(), true);
        boolean hasChildOrders = hasChildOrders();
        ViewUtils.setVisible(m_ordersLabel, hasChildOrders);
    }

    protected void initOrders() {
        // The label is looked up only once; later calls keep the cached view.
        if (null == m_ordersLabel) {
            m_ordersLabel = findViewById(R.id.orders_label);
        }
    }

    protected void initOrdersList(LiveOrdersModel data) {
        // Returns early on repeat calls, so the model never gets a second adapter registered as
        // its listener.
        if (m_ordersAdapter != null) {
            return;
        }
        m_ordersAdapter = new ChildOrdersAdapter(this, data);
        // The adapter registers as a model listener so it receives later changes to the orders.
        data.addListener(m_ordersAdapter);
        ListView list = getList();
        list.setAdapter(m_ordersAdapter);
        list.setOnItemClickListener(m_ordersListItemClick);
        m_ordersAdapter.notifyDataSetChanged();

        // bindTable runs only after the adapter and the click listener are both installed on the
        // list.
        bindTable();
    }

    protected abstract void childNavigation(boolean disable);

    private final AdapterView.OnItemClickListener m_ordersListItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int idx, long itemId) {
            // The adapter's items are LiveOrderRow objects, so the list position maps straight to
            // a row here.
            LiveOrderRow order = (LiveOrderRow) m_ordersAdapter.getItem(idx);
            onLiveOrderClick(order);
        }
    };

    public void onLiveOrderClick(LiveOrderRow order) {
        Order realOrder = order.getOrder();
        // An order without a conidExch cannot be opened. A warning is logged and a short toast is
        // shown instead.
        if (AppLog.isEmpty(realOrder.getConidExch())) {
            AppLog.warn("Click on order without conidExch: " + realOrder);
            Toast.makeText(this, ResourceStrings.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER), Toast.LENGTH_SHORT).show();
        } else {
            String status = realOrder.getStatus();
            // A null status is treated as editable. Orders with an inactive status are ignored
            // without any message.
            if (status == null || OrderStatus.isActive((status))) {
                openOrderEditActivity(realOrder, null);
            }
        }
    }

    public void openOrderEditActivity(final Order order, final Double newPrice) {
        // If startFullAuthIfNeeded returns true, nothing else happens here. Otherwise child
        // navigation is disabled before the edit screen starts, with Boolean.TRUE and the optional
        // new price.
        if (!startFullAuthIfNeeded()) {
            childNavigation(true);
            OrderEditActivity.startOrderEditActivity(this, order, Boolean.TRUE, newPrice);
        }
    }
}
