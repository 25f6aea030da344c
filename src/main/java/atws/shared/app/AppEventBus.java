/*
 * A process-wide singleton. notifyChanged copies the listeners under the lock and calls them
 * outside it; while paused it only sets a flag, which resume turns into a single notification.
 */
package atws.shared.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the app's parts that the session's data changed. While paused (a screen that changes many things at
 * once), changes are collected and delivered on resume.
 */
public class AppEventBus {

    public interface Listener {
        void onChanged();
    }

    private static final AppEventBus s_instance = new AppEventBus();

    private final List<Listener> m_listeners = new ArrayList<>();
    private boolean m_paused;
    private boolean m_pendingChange;

    public static AppEventBus instance() {
        return s_instance;
    }

    public synchronized void addListener(Listener l) {
        m_listeners.add(l);
    }

    public synchronized void removeListener(Listener l) {
        m_listeners.remove(l);
    }

    public void notifyChanged() {
        List<Listener> listeners;
        synchronized (this) {
            if (m_paused) {
                // Any number of changes while paused collapse into one later callback.
                m_pendingChange = true;
                return;
            }
            // The copy lets a listener add or remove listeners during its callback, and no
            // listener runs while the lock is held.
            listeners = new ArrayList<>(m_listeners);
        }
        for (Listener l : listeners) {
            l.onChanged();
        }
    }

    public synchronized void pause() {
        m_paused = true;
    }

    public void resume() {
        boolean pending;
        synchronized (this) {
            m_paused = false;
            pending = m_pendingChange;
            // The flag is cleared under the lock, so a change that arrives after this point
            // notifies on its own rather than being lost or sent twice.
            m_pendingChange = false;
        }
        if (pending) {
            notifyChanged();
        }
    }
}
