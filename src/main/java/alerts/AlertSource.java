/*
 * Loads the price alerts of one account from the server into a map by id and tells a listener
 * which ids arrived, or that the request failed. Each subscribe replaces the listener and sends a
 * new request; a generation counter makes replies to earlier requests be ignored, so only the
 * latest subscription fills the map.
 */
package alerts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import account.Account;
import app.control.Control;
import callback.ResponseCallback;
import common.OrderIdList;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;
import orders.OrdersListener;

/**
 * The user's price alerts of an account, loaded from the server ("al": ACCOUNT; the reply lists one
 * block per alert: ORDER_ID, MESSAGE, DESCRIPTION). The listener hears which alerts arrived.
 */
public class AlertSource {
    public static final String TYPE = "al";

    private final Map<Long, AlertInfo> m_alerts = new ConcurrentHashMap<>();
    private volatile OrdersListener m_listener;
    /**
     * Raised by every subscribe and unsubscribeAll; a reply carries the value current when its
     * request went out. Example: subscribe makes it 1, a second subscribe makes it 2, so the first
     * reply, arriving late, sees 1 != 2 and is dropped.
     */
    private final AtomicInteger m_generation = new AtomicInteger();

    public AlertInfo getAlert(Long id) {
        return id == null ? null : m_alerts.get(id);
    }

    public void subscribe(Account account, OrdersListener listener) {
        m_listener = listener;
        final int generation = m_generation.incrementAndGet();
        MessageRequest request = new MessageRequest(TYPE);
        request.addStandardTags();
        request.add(FieldKeys.ACCOUNT.create(account == null ? null : account.getId()));
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                if (generation != m_generation.get()) {
                    return;
                }
                OrderIdList ids = new OrderIdList();
                // The map is emptied before refilling, so alerts absent from the reply disappear;
                // an empty reply leaves no alerts and the listener gets an empty id list.
                m_alerts.clear();
                for (MessageBlock block : MessageParser.parse(FieldKeys.ORDER_ID.getKey(), message.getBody())) {
                    Long id = Long.valueOf(FieldKeys.ORDER_ID.getText(block).trim());
                    m_alerts.put(id, new AlertInfo(id, FieldKeys.MESSAGE.get(block), FieldKeys.DESCRIPTION.get(block)));
                    ids.add(id);
                }
                // Read once into a local, since unsubscribeAll may set the field to null from
                // another thread between the check and the call.
                OrdersListener l = m_listener;
                if (l != null) {
                    l.ordersChanged(ids, true);
                }
            }

            @Override
            protected void onError(String error) {
                OrdersListener l = m_listener;
                if (l != null) {
                    l.requestFailed(error);
                }
            }
        });
    }

    /** Forgets the alerts and stops telling the listener. */
    public void unsubscribeAll() {
        // Raising the generation first makes a reply already in flight return before it could
        // refill the map after the clear.
        m_generation.incrementAndGet();
        m_listener = null;
        m_alerts.clear();
    }
}
