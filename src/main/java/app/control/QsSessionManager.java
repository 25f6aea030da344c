/*
 * Creates managed sessions keyed "QS" plus a static counter and keeps, per session key, a result
 * listener and a MarketDataUtils state. setSessionHandlers attaches or detaches a session, and
 * detaching records the state INACTIVE. getActiveSessions builds rows only for keys whose state is
 * not INACTIVE, looking each order up in the inherited sessions map. updateAll refreshes every
 * session that is not INACTIVE. An INACTIVE session is refreshed only while its updatePending flag
 * is still set, and that refresh clears the flag.
 */
package app.control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QsSessionManager extends SessionManager implements ResultProvider {
    private static final columns.ColumnSpec qsCapabilities;
    public static final columns.ColumnSpec commonCapabilities;
    private static final columns.ColumnSpec capabilities;

    static {
        qsCapabilities = new columns.ColumnSpec(columns.ColumnIds.SYMBOL, columns.ColumnIds.BID, columns.ColumnIds.ASK,
                columns.ColumnIds.LAST, columns.ColumnIds.BID_SIZE, columns.ColumnIds.ASK_SIZE, columns.ColumnIds.CHANGE,
                columns.ColumnIds.CHANGE_PERCENT, columns.ColumnIds.VOLUME, columns.ColumnIds.HIGH,
                columns.ColumnIds.LOW, columns.ColumnIds.OPEN, columns.ColumnIds.CLOSE, columns.ColumnIds.LAST_SIZE,
                columns.ColumnIds.EXCHANGE, columns.ColumnIds.MARK_PRICE, columns.ColumnIds.BID_EXCHANGE,
                columns.ColumnIds.ASK_EXCHANGE);

        commonCapabilities = new columns.ColumnSpec(
                columns.ColumnIds.CONTRACT_ID, columns.ColumnIds.SEC_TYPE, columns.ColumnIds.DESCRIPTION,
                columns.ColumnIds.CURRENCY);

        // The combined spec, made of the quote columns plus the common columns, is what getRequest
        // returns.
        capabilities = new columns.ColumnSpec(qsCapabilities, commonCapabilities);
    }

    /**
     * Relies on createSession prefixing every key it builds with "QS". A null order gives false.
     */
    public static boolean isQsSession(OrderRecord order) {
        return null != order && order.getKey().startsWith("QS");
    }

    private static int sessionCounter = 1;

    private Map<String, ResultListener> listeners = new ConcurrentHashMap<String, ResultListener>();
    private Map<String, MarketDataUtils> states = new ConcurrentHashMap<String, MarketDataUtils>();

    public OrderRecord openSession(String code) {
        return registerSession(new model.ActivityModel(code), null, null);
    }

    @Override
    public columns.ColumnSpec getRequest() {
        return capabilities;
    }

    @Override
    protected OrderRecord createSession(model.ActivityModel model) {
        String id = "QS" + sessionCounter++;
        OrderRecord order = new OrderRecord(model, id);
        order.setManaged(true);
        return order;
    }

    /**
     * If either handler is null, the session is unsubscribed, its listener is dropped, its state
     * becomes INACTIVE, and the call returns true. Otherwise both handlers are stored, and the
     * session subscribes only when updatePending flips from false to true. The return value says
     * whether that flip happened, so a second call while the flag is still set stores the new
     * handlers without subscribing again.
     */
    public boolean setSessionHandlers(OrderRecord order, ResultListener resultListener, MarketDataUtils state) {
        boolean changed = false;
        if (null == resultListener || null == state) {
            order.unsubscribe(this, true);
            listeners.remove(order.getKey());
            states.put(order.getKey(), MarketDataUtils.INACTIVE);
            changed = true;
        } else {
            String key = order.getKey();
            states.put(key, state);
            listeners.put(key, resultListener);
            changed = order.updatePending().compareAndSet(false, true);
            if (changed) {
                order.subscribe(this, true);
                order.updatePending().compareAndSet(false, true);
            }
        }
        return changed;
    }

    @Override
    public List<columns.ColumnRow> getActiveSessions() {
        List result = new ArrayList<columns.ColumnRow>();
        Iterator<Map.Entry<String, MarketDataUtils>> stateIt = states.entrySet().iterator();
        while (stateIt.hasNext()) {
            Map.Entry<String, MarketDataUtils> entry = stateIt.next();
            // Skips INACTIVE entries, keys with no order in sessions, and orders whose toRow
            // returns null.
            if (!MarketDataUtils.INACTIVE.equals(entry.getValue())) {
                OrderRecord order = sessions.get(entry.getKey());
                if (null != order) {
                    columns.ColumnRow row = order.toRow();
                    if (null != row) {
                        result.add(row);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Calls onEvent right away so the new listener receives the order's current data.
     */
    public void setListener(OrderRecord order, ResultListener listener) {
        listeners.put(order.getKey(), listener);
        onEvent(order);
    }

    @Override
    public void onEvent(OrderRecord order) {
        ResultListener listener = listeners.get(order.getKey());
        if (null != listener) {
            listener.onEvent(order);
        }
    }

    @Override
    public void updateAll(boolean forced) {
        for (OrderRecord order : sessions.values()) {
            // A key that never received a state has no entry in states. INACTIVE.equals(null) is
            // false, so such a session counts as active and is refreshed.
            if (!MarketDataUtils.INACTIVE.equals(states.get(order.getKey()))) {
                // request only active stats
                order.refresh(forced);
            } else {
                // getAndSet(false) consumes the pending flag, so an inactive session gets one
                // refresh and notification, and later calls skip it until the flag is set again.
                if (order.updatePending().getAndSet(false)) {
                    order.refresh(forced);
                    onEvent(order);
                }
            }
        }
    }
}
