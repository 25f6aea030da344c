package atws.shared.activity.liveorders;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import data.orders.OrderCollection;

/**
 * The working orders of the live orders feed. Listeners are told of each change unless the model
 * is paused; a change while paused is told on resume.
 */
public class LiveOrdersModel {
    private final OrderCollection m_orders = new OrderCollection();
    private final List<Runnable> m_listeners = new CopyOnWriteArrayList<>();
    private boolean m_paused;
    private boolean m_changedWhilePaused;

    public OrderCollection getOrders() {
        return m_orders;
    }

    public void addListener(Runnable listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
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
        if (m_changedWhilePaused) {
            m_changedWhilePaused = false;
            notifyChanged();
        }
    }

    public void notifyChanged() {
        if (m_paused) {
            m_changedWhilePaused = true;
            return;
        }
        for (Runnable l : m_listeners) {
            l.run();
        }
    }
}
