package atws.activity.combo;

import android.app.Activity;

import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;

/**
 * Data side of the option chain screen: the underlying and security type of the chain, and
 * whether the chain is the one in use (a new search deactivates it).
 */
public class ComboSubscription extends BaseSubscription<Activity> {
    private final String m_underlying;
    private final String m_secType;
    private boolean m_active = true;

    public ComboSubscription(String underlying, String secType) {
        super(SubscriptionKeys.COMBO);
        m_underlying = underlying;
        m_secType = secType;
    }

    public String getUnderlying() {
        return m_underlying;
    }

    public String getSecType() {
        return m_secType;
    }

    public boolean isActive() {
        return m_active;
    }

    public void setActive(boolean active) {
        m_active = active;
    }
}
