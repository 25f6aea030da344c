package atws.shared.fyi;

import android.app.Activity;

import atws.shared.activity.base.ActivityBase;

/**
 * The data side of a notifications screen: active between the start and the stop of its subscription, with the
 * notifications it shows.
 */
public abstract class FyiSubscriptionBase<T extends Activity> extends ActivityBase<T> {
    private volatile boolean m_active;

    protected FyiSubscriptionBase(SubscriptionKey key) {
        super(key);
    }

    public boolean isActive() {
        return m_active;
    }

    @Override
    protected void subscribe() {
        m_active = true;
        super.subscribe();
    }

    @Override
    protected void unsubscribe() {
        m_active = false;
        super.unsubscribe();
    }

    public abstract FyiModel getFyiModel();
}
