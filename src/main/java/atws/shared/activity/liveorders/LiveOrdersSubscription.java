package atws.shared.activity.liveorders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account.Account;
import app.control.Control;
import app.orders.Order;
import callback.ResponseCallback;
import data.rows.OrderRowModel;
import data.filters.base.ContractFilterDefaults;
import data.orders.OrderCollection;
import data.orders.filter.OrderFilterRequest;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;
import model.ActivityModel;
import utils.AppLog;

/**
 * The live orders feed of one orders table: which instrument (null for all), which columns, which
 * filter; the working orders of the selected account arrive in its model, again on every change.
 */
public abstract class LiveOrdersSubscription {
    private final List<Integer> m_columnIds;
    private final ContractFilterDefaults m_filterDefaults;
    private final LiveOrdersModel m_model = new LiveOrdersModel();
    private ActivityModel m_activityModel;
    private boolean m_running;
    private String m_requestId;
    private final OrderFilterRequest m_request = new OrderFilterRequest();
    private boolean m_listed;

    public LiveOrdersSubscription(ActivityModel model, List<Integer> columnIds, ContractFilterDefaults filterDefaults) {
        m_activityModel = model;
        m_columnIds = new ArrayList<>(columnIds);
        m_filterDefaults = filterDefaults;
    }

    public abstract void onError(String error);

    protected long getSubscriptionFlags() {
        return 1L;
    }

    protected String getSubscriptionPrefix() {
        return "o";
    }

    public LiveOrdersModel getModel() {
        return m_model;
    }

    /** The columns the feed asks for; a table adds the fields of its columns before the feed starts. */
    public List<Integer> getColumnIds() {
        return m_columnIds;
    }

    public ActivityModel getActivityModel() {
        return m_activityModel;
    }

    public boolean isRunning() {
        return m_running;
    }

    /** The request the feed sends: its filter, snapshot and updates are set before it starts. */
    public OrderFilterRequest getRequest() {
        return m_request;
    }

    /** Asks the server for the selected account's orders (of the model's contract, when set). */
    public void start() {
        subscribe(Control.getInstance().getSelectedAccount());
    }

    /** Asks the server for the account's orders (of the model's contract, when set). */
    public void subscribe(Account account) {
        m_running = true;
        m_model.resume();
        if (account == null) {
            return;
        }
        AppLog.debug("LiveOrdersSubscription.start " + getSubscriptionPrefix() + " flags=" + getSubscriptionFlags());
        m_request.set(account.getId(), m_columnIds, getSubscriptionPrefix(), getSubscriptionFlags(),
                m_activityModel != null ? m_activityModel.getConidExchange() : null);
        m_listed = false;
        m_requestId = Control.getInstance().requestLiveOrders(m_request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                if (m_listed || m_request.isSnapshot()) {
                    setOrders(message);
                }
                m_listed = true;
            }

            @Override
            protected void onError(String error) {
                LiveOrdersSubscription.this.onError(error);
            }
        });
    }

    public void stop() {
        m_running = false;
        Control.getInstance().sendRawMessage(m_requestId);
        m_requestId = null;
        m_model.pause();
    }

    /** The server's list replaces the model's orders: one row per block, each order knowing its state before. */
    private void setOrders(FeatureUpdateMessage message) {
        OrderCollection orders = m_model.getOrders();
        synchronized (orders) {
            Map<String, Order> before = new HashMap<>();
            for (OrderRowModel row : orders) {
                Order o = ((LiveOrderRow) row).getOrder();
                before.put(String.valueOf(o.getOrderId()), o);
            }
            orders.clear();
            for (MessageBlock block : MessageParser.parse(new int[]{FieldKeys.ORDER_ID.getKey()}, message.getBody())) {
                if (block.hasField(FieldKeys.ORDER_ID.getKey()) && (m_request.getFilter() == null || m_request.getFilter().accept(block))) {
                    orders.add(new LiveOrderRow(Order.fromBlock(block, before.get(FieldKeys.ORDER_ID.get(block)))));
                }
            }
        }
        m_model.notifyChanged();
    }

    public void bindActivity() {
        m_model.notifyChanged();
    }

    public void onFilterChanged() {
        m_model.notifyChanged();
    }

    public void updateModel(ActivityModel model) {
        m_activityModel = model;
    }
}
