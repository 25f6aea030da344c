/*
 * Holds the latest flag set from the server and holds back background work until that set first
 * arrives. runAsync queues tasks under the instance lock until update has run once; update
 * replaces the map, marks it received and hands the queued tasks to a single daemon executor, so
 * they run one at a time in the order they were queued. Listeners are told afterwards, on the
 * thread that called update.
 */
package utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The feature flags that the server sends (name -> value; "true"/"1" or a number means on). Until the first
 * set arrives, tasks given to runAsync wait; then they run, in order, on a background thread.
 */
public class FeatureFlags {
    public interface Listener {
        void onReceiveData();
    }

    private static final FeatureFlags s_instance = new FeatureFlags();
    private final Map<String, String> m_flags = new HashMap<String, String>();
    private final List<Runnable> m_pending = new ArrayList<Runnable>();
    private final CopyOnWriteArrayList<Listener> m_listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * One worker thread runs the submitted tasks one by one; as a daemon it does not keep the
     * process alive.
     */
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FeatureFlags");
        t.setDaemon(true);
        return t;
    });
    private boolean m_received;

    public static FeatureFlags getInstance() {
        return s_instance;
    }

    public void addListener(Listener listener) {
        m_listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }

    /** Takes the server's flags (replacing the earlier ones), runs the waiting tasks and tells the listeners. */
    public void update(Map<String, String> flags) {
        List<Runnable> pending;
        synchronized (this) {
            m_flags.clear();
            m_flags.putAll(flags);
            m_received = true;
            // Copying and clearing happen under the same lock that sets m_received, and after that
            // runAsync no longer adds to m_pending, so each queued task is submitted exactly once.
            pending = new ArrayList<Runnable>(m_pending);
            m_pending.clear();
        }
        for (Runnable r : pending) {
            m_executor.execute(r);
        }
        // Listeners run on update's caller thread as soon as the tasks are submitted, not after
        // the tasks have finished.
        for (Listener l : m_listeners) {
            l.onReceiveData();
        }
    }

    public synchronized boolean isEnabled(String name) {
        String v = m_flags.get(name);
        if (v == null) {
            return false;
        }
        Integer i = toInteger(v);
        // A numeric value is on when non-zero, so "2" is on and "0" is off; text that is not a
        // number goes to AppLog.parseBoolean, with false as the default.
        return i != null ? i != 0 : AppLog.parseBoolean(v, false);
    }

    public synchronized Integer getInteger(String name) {
        return toInteger(m_flags.get(name));
    }

    private static Integer toInteger(String v) {
        try {
            // The value is trimmed first, so " 5 " reads as 5, while "1.5" or "on" throws and
            // gives null.
            return v == null ? null : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void runAsync(Runnable task) {
        synchronized (this) {
            if (!m_received) {
                m_pending.add(task);
                return;
            }
        }
        m_executor.execute(task);
    }
}
