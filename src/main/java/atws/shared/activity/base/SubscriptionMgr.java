package atws.shared.activity.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/**
 * Process-wide registry of the subscriptions, by key. Screens find their data again here when
 * they are recreated. On logout every subscription except the KEEP_FOREVER ones is released.
 */
public class SubscriptionMgr {

    public enum LifePolicy {
        /** Released when its screen finishes, or on logout. */
        RELEASE_ON_FINISH,
        /** Kept while the process lives (the login subscription). */
        KEEP_FOREVER
    }

    /** Keys of the subscriptions that the manager itself knows. */
    public interface SubscriptionKey {
        BaseSubscription.SubscriptionKey LOGIN = new BaseSubscription.SubscriptionKey("LOGIN");
    }

    private static final SubscriptionMgr s_instance = new SubscriptionMgr();

    /** In the order they were first registered. */
    private final Map<BaseSubscription.SubscriptionKey, BaseSubscription<?>> m_subscriptions = Collections.synchronizedMap(new LinkedHashMap<>());

    public static SubscriptionMgr instance() {
        return s_instance;
    }

    public void register(BaseSubscription<?> subscription) {
        if (subscription != null && subscription.getSubscriptionKey() != null) {
            m_subscriptions.put(subscription.getSubscriptionKey(), subscription);
        }
    }

    public BaseSubscription<?> findSubscription(BaseSubscription.SubscriptionKey key) {
        return key == null ? null : m_subscriptions.get(key);
    }

    public void remove(BaseSubscription<?> subscription) {
        if (subscription != null && subscription.getSubscriptionKey() != null) {
            m_subscriptions.remove(subscription.getSubscriptionKey(), subscription);
        }
    }

    public void remove(BaseSubscription.SubscriptionKey key) {
        if (key != null) {
            m_subscriptions.remove(key);
        }
    }

    /** A new process (app) starts with none. */
    public void clear() {
        m_subscriptions.clear();
    }

    /** The oldest first. */
    public List<BaseSubscription<?>> subscriptions() {
        synchronized (m_subscriptions) {
            return new ArrayList<BaseSubscription<?>>(m_subscriptions.values());
        }
    }

    /**
     * The connection is lost: passed to every subscription (see BaseSubscription.DisconnectPolicy).
     */
    public void onDisconnect() {
        for (BaseSubscription<?> s : subscriptions()) {
            s.onDisconnect();
        }
    }

}
