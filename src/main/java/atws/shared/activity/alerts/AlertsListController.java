/*
 * Drives the alerts list screen for an AlertsHost, which supplies the activity, views, table model
 * and subscription. setUp must run before the other methods, because it creates the adapter and
 * the subscription that they dereference. onResume and onPause only forward to the account
 * selector, which exists only in multi-account sessions. Tapping a row opens the order screen for
 * that row's order, and the context menu offers activate, deactivate or delete, which are sent to
 * the subscription. Intent creation and activity starts sit in protected methods so subclasses can
 * replace them.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import alert.AlertStatus;
import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.LayoutRes;
import atws.shared.app.AppHolder;
import atws.shared.ui.component.AccountChooserAdapter;
import atws.shared.util.ViewUtils;
import model.base.RowList;
import model.orders.alerts.AlertRow;
import app.orders.Order;
import utils.AppLog;

import java.util.ArrayList;

public class AlertsListController {

    /**
     * Created in setUp from the host's table and null until then.
     */
    private AlertsAdapter adapter;

    /**
     * Obtained from the host at the end of setUp; the activate and delete actions send their
     * requests through it.
     */
    private AlertsSubscription subscription;

    /**
     * Stays null in single-account sessions, which is why onResume and onPause check it.
     */
    private AccountChooserAdapter accountSelector;

    private final AlertsHost host;

    protected Intent createOrderIntent() {
        // The order screen class is read from the app navigation each time an intent is built.
        return new Intent(getActivity(), AppHolder.instance().getNavigation().getOrderActivity());
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AlertRow row = (AlertRow) adapter.getItem(position);
            // Auxiliary rows are not expected in this list; if one is tapped, it is only logged
            // and nothing opens.
            if (row.isAuxiliary()) {
                AppLog.error("Auxiliary (fake) row is clicked in Alerts list, but there should not be any auxiliary row.");
            } else {
                Order order = row.getOrder();
                Intent orderIntent = createOrderIntent();
                // The order screen receives only the order id under this key, not the order
                // object.
                orderIntent.putExtra("atws.act.order.orderId", order.getOrderId());
                startOrderActivity(orderIntent);
            }
        }
    };

    protected void startOrderActivity(Intent orderIntent) {
        getActivity().startActivity(orderIntent);
    }

    public AlertsListController(AlertsHost host) {
        this.host = host;
    }

    public int getLayoutResId() {
        return LayoutRes.alerts_list;
    }

    public void setUp() {
        // The account chooser is built only when the session has several accounts, and its
        // container must exist in the host layout.
        if (AppHolder.instance().getSession().isMultiAccount()) {
            accountSelector = AccountChooserAdapter.create(getActivity());
            accountSelector.getChoicerView().showAllocations(4L);
            accountSelector.getChoicerView().updateAdapter();
            ViewGroup view = (ViewGroup) findViewById(IdRes.account_selector_container);
            accountSelector.attach(view);
        }

        AlertsTable table = host.getModel();
        ListView listView = host.getTheList();
        adapter = createAdapter(table);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
        // Registering the list makes Android call onCreateContextMenu and onContextItemSelected on
        // long presses over its rows.
        getActivity().registerForContextMenu(listView);
        ViewUtils.setupListView(host.contentView(), listView, adapter);
        AlertsTable model = adapter.getAlertTable();
        subscription = host.getTheSubscription(model);
    }

    protected AlertsAdapter createAdapter(AlertsTable table) {
        return new AlertsAdapter(getActivity(), table);
    }

    /**
     * Collects the names of all non-auxiliary rows in table order and passes them as a string
     * array list extra. For an empty table the list is empty, but the names screen is still
     * started.
     */
    public void sendAlertNames() {
        RowList rows = adapter.getAlertTable().getRows();
        ArrayList<String> alertNames = new ArrayList<String>();
        for (AlertRow row : (Iterable<AlertRow>) rows) {
            if (!row.isAuxiliary()) {
                alertNames.add(row.getName());
            }
        }
        Intent intent = createAlertNamesIntent();
        intent.putStringArrayListExtra("atws.activity.alerts.AlertNames", alertNames);
        startAlertNamesActivity(intent);
    }

    protected Intent createAlertNamesIntent() {
        return new Intent(getActivity(), AppHolder.instance().alertsActivity());
    }

    protected void startAlertNamesActivity(Intent intent) {
        getActivity().startActivity(intent);
    }

    public void onResume() {
        if (accountSelector != null) {
            accountSelector.resume();
        }
    }

    public void onPause() {
        if (accountSelector != null) {
            accountSelector.pause();
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu position indexes the table model's rows directly, so list positions and model
        // rows must stay aligned.
        AlertRow alertRow = (AlertRow) adapter.getTableModel().getRow(info.position);
        // Auxiliary rows get no menu at all, because nothing is inflated for them.
        if (!alertRow.isAuxiliary()) {
            getActivity().getMenuInflater().inflate(LayoutRes.alerts_list_context_menu, menu);
            AlertStatus status = alertRow.getStatus();
            // At most one of activate and deactivate is made visible, chosen by the current state:
            // an active alert shows deactivate and an inactive one shows activate. A blocked or
            // disallowed alert shows neither.
            if (isAlertActivatable(status)) {
                MenuItem item;
                if (status.getActive()) {
                    item = menu.findItem(IdRes.deactivate_alert);
                } else {
                    item = menu.findItem(IdRes.activate_alert);
                }
                item.setVisible(true);
            }
        }
    }

    /**
     * A null blocked flag counts as not blocked, while a null allowed flag counts as not allowed.
     * For example, blocked=null with allowed=true gives true, blocked=false with allowed=null
     * gives false, and a null status gives false.
     */
    public static boolean isAlertActivatable(AlertStatus status) {
        if (status == null) {
            return false;
        } else {
            return ((status.getBlocked() == null || !status.getBlocked()))
                    && (status.getAllowed() != null && status.getAllowed());
        }
    }

    /**
     * Returns true only for the three alert items it handles, so any other item falls through to
     * the caller's handling.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        AlertRow alertRow = (AlertRow) adapter.getTableModel().getRow(info.position);
        Long alertId = alertRow.getAlertId();

        if ((item.getItemId() == IdRes.activate_alert) || (item.getItemId() == IdRes.deactivate_alert)) {
            // One branch serves both items: activate sends active=true and deactivate sends
            // active=false.
            boolean active = (item.getItemId() == IdRes.activate_alert);
            setAlertActive(alertId, active);
        } else if (item.getItemId() == IdRes.delete_alert) {
            deleteAlert(alertId);
        } else {
            return false;
        }

        return true;
    }

    public View findViewById(int id) {
        return host.findViewById(id);
    }

    private Activity getActivity() {
        return host.getActivity();
    }

    public void setAlertActive(Long alertId, Boolean active) {
        subscription.update(alertId, active, false);
    }

    public void deleteAlert(Long alertId) {
        subscription.getRequests().delete(alertId, false);
    }

    public AlertsAdapter getTable() {
        return adapter;
    }
}
