package atws.shared.activity.liveorders;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import data.orders.OrderCollection;

/**
 * The working orders of the live orders feed; listeners are told of each change. A model is paused
 * while a chart of its orders shows them (and while its feed is stopped).
 */
public class LiveOrdersModel {
    private final OrderCollection m_orders = new OrderCollection();
    private final List<Runnable> m_listeners = new CopyOnWriteArrayList<>();
    private boolean m_paused;
    private boolean m_autoRefresh = true;

    public OrderCollection getOrders() {
        return m_orders;
    }

    /** A listener added is told of the orders at once, unless the model's owner refreshes it itself (auto refresh off). */
    public void addListener(Runnable listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
            if (m_autoRefresh) {
                listener.run();
            }
        }
    }

    public void setAutoRefresh(boolean autoRefresh) {
        m_autoRefresh = autoRefresh;
    }

    public void removeListener(Runnable listener) {
        m_listeners.remove(listener);
    }

    public boolean isPaused() {
        return m_paused;
    }

    public void pause() {
        m_paused = true;
    }

    public void resume() {
        m_paused = false;
    }

    public void notifyChanged() {
        for (Runnable l : m_listeners) {
            l.run();
        }
    }
}
