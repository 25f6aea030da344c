package atws.shared.fyi;

import java.util.Collections;
import java.util.List;

/**
 * The notifications a screen lists: empty until its subscription is subscribed, then the session's
 * notifications (FyiController), kept up to date; the listener hears each change.
 */
public class FyiModel {

    public enum State { LOADING, NO_NOTIFICATIONS }

    private volatile State m_state = State.NO_NOTIFICATIONS;
    private volatile List<FyiController.Fyi> m_items = Collections.emptyList();
    private volatile Runnable m_listener;
    private final Runnable m_update = this::update;

    public State getState() {
        return m_state;
    }

    public void setState(State state) {
        m_state = state;
    }

    public List<FyiController.Fyi> items() {
        return m_items;
    }

    public void setListener(Runnable listener) {
        m_listener = listener;
    }

    public void reset() {
        m_items = Collections.emptyList();
        changed();
    }

    /** The push subscription is ready: the notifications are loaded and followed. */
    public void onSubscribed() {
        FyiController.instance().addListener(m_update);
        update();
        FyiController.instance().request();
    }

    public void onUnsubscribed() {
        FyiController.instance().removeListener(m_update);
    }

    /** The user opens a notification: it is read from now on. */
    public void open(FyiController.Fyi fyi) {
        if (!fyi.read) {
            FyiController.instance().markRead(fyi.id);
        }
    }

    private void update() {
        m_items = FyiController.instance().fyis();
        changed();
    }

    private void changed() {
        Runnable l = m_listener;
        if (l != null) {
            l.run();
        }
    }
}
