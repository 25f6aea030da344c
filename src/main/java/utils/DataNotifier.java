package utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners that market data arrived (app.control.OrderRecord calls notifyData, on the
 * channel's thread); they are told on the main thread, as they refresh their screen.
 */
public final class DataNotifier {
    private static final DataNotifier s_instance = new DataNotifier();

    /** Told of each arrival. */
    public interface Listener {
        void onReceiveData();
    }

    private final List<Listener> m_listeners = new CopyOnWriteArrayList<Listener>();

    private DataNotifier() {
    }

    public static DataNotifier getInstance() {
        return s_instance;
    }

    public void addListener(Listener listener) {
        m_listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }

    public void notifyData() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            for (Listener l : m_listeners) {
                l.onReceiveData();
            }
        });
    }
}
