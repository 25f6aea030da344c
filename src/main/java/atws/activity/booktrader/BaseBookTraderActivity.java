/*
 * Guards order transmission on book trader screens. doTransmit runs the subclass's transmitImpl
 * only when no transmit is pending. The lock then stays set until clearTransmitLock runs, which
 * the controller does from onOrderReady.
 */
package atws.activity.booktrader;

import atws.activity.base.BaseActivity;
import atws.shared.activity.base.BaseSubscription;

public abstract class BaseBookTraderActivity<T extends BaseSubscription<?>> extends BaseActivity<T> {
    // Order's transmit shall not be called more than once, until we get onOrderReady callback.

    private boolean m_transmitLock;

    public void doTransmit(int orderType) {
        if (!m_transmitLock) {
            m_transmitLock = true;
            transmitImpl(orderType);
        }
    }

    public abstract void transmitImpl(int orderType);

    public void clearTransmitLock() {
        m_transmitLock = false;
    }

    /**
     * Requires the subscription to be a BaseBookTraderController, otherwise the cast throws.
     */
    @Override
    protected void onResumeGuarded() {
        ((BaseBookTraderController) getSubscription()).refreshIfChanged();
        super.onResumeGuarded();
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }
}
