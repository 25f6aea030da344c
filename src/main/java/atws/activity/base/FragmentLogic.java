package atws.activity.base;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.SubscriptionMgr;

/**
 * Binds a fragment to its subscription: the fragment listens to it while resumed, and its data is
 * released when the fragment goes with a finishing activity.
 */
public class FragmentLogic {
    private final ActivityListener m_fragment;
    private BaseSubscription<?> m_subscription;

    public FragmentLogic(ActivityListener fragment) {
        m_fragment = fragment;
    }

    public void resume() {
        final BaseSubscription<?> subscription = m_fragment.getSubscription();
        if (subscription != null && subscription != BaseSubscription.EMPTY) {
            if (m_subscription != null && m_subscription != subscription) {
                m_subscription.removeListener(m_fragment);
            }
            m_subscription = subscription;
            subscription.addListener(m_fragment);
        }
    }

    public void pause() {
        if (m_subscription != null) {
            m_subscription.removeListener(m_fragment);
        }
    }

    public void saveState() {
        // Nothing to keep here: the subscription outlives the fragment in the SubscriptionMgr,
        // where the recreated fragment locates it again by its key.
    }

    public void stop() {
        pause();
    }

    public void destroy() {
        final BaseSubscription<?> subscription = m_subscription;
        m_subscription = null;
        if (subscription != null) {
            subscription.removeListener(m_fragment);
            final Activity activity = m_fragment.getActivity();
            if ((activity == null || activity.isFinishing()) && subscription.getActivity() == null
                    && subscription.getListeners().isEmpty()
                    && subscription.lifePolicy() != SubscriptionMgr.LifePolicy.KEEP_FOREVER) {
                subscription.destroy();
            }
        }
    }
}
