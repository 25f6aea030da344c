/*
 * The Orders page: a list of live orders in six table columns, filtered by symbol text, with a
 * cancel dialog on tap. The controller is found or created on first use, and the fields this
 * page's columns need are added to its column ids. bindTable() and unbindTable() attach and detach
 * a model listener that rebuilds the rows on the UI thread. A confirmed cancel stores the row in
 * m_cancelled; ManualCancelController then reads the order id, account and processor through this
 * fragment's callbacks.
 */
package atws.activity.liveorders;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import account.AccountManager;
import app.orders.CancelOrderProcessor;
import atws.activity.base.BaseActivity;
import atws.activity.base.BaseWithTradeLaunchpadFragment;
import atws.activity.orders.ManualCancelController;
import atws.app.R;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.activity.liveorders.OrdersFillQtyColumn;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableListAdapter;
import data.orders.OrderCollection;
import data.rows.OrderRowModel;

/**
 * The Orders page: the working orders of the live orders feed in the orders table's columns,
 * filtered by the shared filter text. Tapping an order offers to cancel it.
 */
public class OrdersFragment extends BaseWithTradeLaunchpadFragment<OrdersTradesController> implements ManualCancelController.ManualCancelCallbacks {
    /**
     * The column order here sets the order of the table's cells. The same columns also decide
     * which field ids getSubscription() adds.
     */
    private final List<TableColumn> m_columns = Arrays.asList(new ContractDetailsColumn(), new ActionColumn(), new OrdersFillQtyColumn(),
            new OrderTypeColumn(), new LastPriceColumn(), new FillPriceColumn());
    private OrdersTradesController m_subscription;
    private ListView m_list;
    private TableListAdapter<LiveOrderRow> m_adapter;
    private String m_filterText;
    /**
     * This holds the row picked for cancel. orderId() and cancelIsAllowed() read it once
     * ManualCancelController calls back.
     */
    private LiveOrderRow m_cancelled;
    /**
     * Model updates may come off the UI thread, so refresh is posted to the activity's UI thread.
     * Updates that arrive while the fragment is detached are dropped.
     */
    private final Runnable m_ordersListener = () -> {
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::refresh);
        }
    };

    /** The feed of the page; it asks for the fields of the page's columns too. */
    @Override
    public OrdersTradesController getSubscription() {
        // The controller is resolved once and then cached. An existing one found by the
        // subscription key is reused before a new one is made.
        if (m_subscription == null) {
            m_subscription = (OrdersTradesController) locateSubscription(createSubscriptionKey());
            if (m_subscription == null) {
                m_subscription = new OrdersTradesController(null, createSubscriptionKey());
            }
            // Ids are added only when absent, so a column id shared by two columns, or one already
            // present, is not listed twice.
            List<Integer> ids = m_subscription.getSubscription().getColumnIds();
            for (TableColumn column : m_columns) {
                for (Integer id : column.getColumnIds()) {
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        }
        return m_subscription;
    }

    @Override
    protected void onCreateGuarded(Bundle bundle) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.orders_page, container, false);
        m_list = (ListView) view.findViewById(R.id.orders_list);
        m_adapter = new TableListAdapter<>(getActivity(), R.layout.orders_row, 0, m_columns.toArray(new TableColumn[0]));
        m_list.setAdapter(m_adapter);
        m_list.setEmptyView(view.findViewById(R.id.orders_empty));
        m_list.setOnItemClickListener((parent, row, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof LiveOrderRow) {
                askCancel((LiveOrderRow) item);
            }
        });
        return view;
    }

    private LiveOrdersModel model() {
        return getSubscription().getSubscription().getModel();
    }

    /**
     * bindTable() adds the listener and then refreshes at once, so the rows are current without
     * waiting for the next model change.
     */
    public void bindTable() {
        model().addListener(m_ordersListener);
        refresh();
    }

    public void unbindTable() {
        model().removeListener(m_ordersListener);
    }

    public void onFilter(String text) {
        m_filterText = text;
        refresh();
    }

    /** The rows of the orders whose symbol has the filter text. */
    private void refresh() {
        // Before onCreateViewGuarded there is no adapter to fill, so calls from the listener or
        // the filter return early.
        if (m_adapter == null) {
            return;
        }
        List<LiveOrderRow> rows = new ArrayList<>();
        OrderCollection orders = model().getOrders();
        // The loop locks the order collection, so it is not read while another thread holds the
        // same lock to change it.
        synchronized (orders) {
            for (OrderRowModel row : orders) {
                // Both sides are upper-cased, so the match ignores case: the filter "ib" keeps
                // "IBM". A null or empty filter keeps every row. String.valueOf turns a null
                // display name into the text "null".
                String symbol = String.valueOf(row.getDisplayName()).toUpperCase();
                if (m_filterText == null || m_filterText.isEmpty() || symbol.contains(m_filterText.toUpperCase())) {
                    rows.add((LiveOrderRow) row);
                }
            }
        }
        m_adapter.setRows(rows);
    }

    /** Asks whether to cancel the order; a yes starts the cancel (with a manual time where the account needs one). */
    private void askCancel(final LiveOrderRow row) {
        new AlertDialog.Builder(getActivity())
                .setTitle(row.getDisplayName())
                .setMessage(row.getOrder().getDescription())
                .setPositiveButton(R.string.CANCEL_ORDER, (DialogInterface dialog, int which) -> {
                    // The row is stored before the cancel starts, because ManualCancelController
                    // asks for orderId() and cancelIsAllowed() through the callbacks below.
                    m_cancelled = row;
                    new ManualCancelController(this).startCancel(AccountManager.findAccount(row.getAccountId()));
                })
                .setNegativeButton(R.string.CLOSE, null)
                .show();
    }

    @Override
    public BaseActivity activity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public Runnable negativeCalBack() {
        return null;
    }

    @Override
    public long orderId() {
        return m_cancelled.orderId();
    }

    @Override
    public DialogInterface.OnDismissListener dialogDismissListener() {
        return null;
    }

    @Override
    public CancelOrderProcessor cancelOrderProcessor() {
        // Cancels go through the controller's cancel callback, so its result goes back through the
        // same feed that fills the list.
        return getSubscription().getCancelCallback();
    }

    @Override
    public boolean cancelIsAllowed() {
        // A cancel is allowed only after a row has been confirmed in the dialog.
        return m_cancelled != null;
    }

    @Override
    public void cancelStarted() {
    }

    public void addOrRemoveFabPlaceHolder() {
        addOrRemoveFabPlaceHolderToList(m_list);
    }

    public List<ConfigItem<?>> configItemsList() {
        return new ArrayList<>();
    }
}
