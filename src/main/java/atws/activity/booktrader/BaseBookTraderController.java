/*
 * Base controller for book trader order screens. It leaves the OrderActivity rule, rule-failure
 * and data refresh hooks empty, and turns a rules request into a refresh request on its own update
 * handler.
 */
package atws.activity.booktrader;

import atws.app.R;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.order.OrderActivity;
import atws.shared.resources.ResourceStrings;

public abstract class BaseBookTraderController<T extends BaseBookTraderActivity> extends OrderActivity<T> {

    private ActivityBase<T>.ActivityUpdateHandler updateHandler = new ActivityUpdateHandler();

    protected BaseBookTraderController(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected void startSubscription() {
    }

    @Override
    protected void requestRulesWithRefresh(Long conId, Long contractId, boolean showDialog) {
        // do not request
    }

    @Override
    protected final void onRulesLoaded(Long conId, boolean force) {
    }

    @Override
    protected void requestRules(Long conId, Long contractId) {
        updateHandler.requestRefresh();
    }

    @Override
    protected void onRulesFailed() {
    }

    @Override
    protected void onDataRefresh() {
    }

    /**
     * Clearing is posted to the UI thread and skipped when activity() is null, so a late callback
     * without a screen does nothing.
     */
    @Override
    public void onOrderReady() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                if (activity() != null) {
                    ((BaseBookTraderActivity) activity()).clearTransmitLock();
                }
            }
        });
    }

    /**
     * A zero price shows an error and calls onOrderReady so the transmit lock is released for a
     * retry; any other value, negative included, passes.
     */
    public boolean checkPrice(double price) {
        if (price == 0) {
            showError(ResourceStrings.getString(R.string.INVALID_PRICE));
            onOrderReady();
            return false;
        }
        return true;
    }

}
