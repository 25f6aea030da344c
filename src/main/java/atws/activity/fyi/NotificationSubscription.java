/*
 * Drives a FyiModel that this subscription owns through the push client's subscribe cycle.
 * Starting registers the subscription, marks the model LOADING, resets it and subscribes. The
 * callback passes success to the model only if the subscription is still active and no auto logout
 * is running. Stopping marks the model as unsubscribed. Table fragments bound to the subscription
 * get their table bound or unbound, and binding any fragment sets the model to NO_NOTIFICATIONS.
 */
package atws.activity.fyi;

import utils.AppLog;

import atws.activity.base.ActivityListener;
import atws.app.AppInstance;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.AutoLogout;
import atws.shared.fyi.FyiModel;
import atws.shared.fyi.FyiSubscriptionBase;
import atws.ui.table.TableListFragment;

import java.util.List;

import push.client.api.subscribe.SubscribeCallback;
import push.client.api.subscribe.SubscriptionItem;

public class NotificationSubscription<T extends NotificationActivity> extends FyiSubscriptionBase<T> {

    private final FyiModel fyiModel = new FyiModel();

    protected NotificationSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        SubscriptionKeys.register(this);
    }

    @Override
    protected void startSubscription() {
        // The subscription registers itself on every start as well as in the constructor, so the
        // entry is present after each start even if it was removed in between.
        SubscriptionKeys.register(this);
        fyiModel.setState(FyiModel.State.LOADING);
        fyiModel.reset();
        AppInstance.instance().pushClient().subscribe(new SubscribeCallback() {
            @Override
            public void onStatus(int subscriptionReadyStatus) { }

            @Override
            public void onError(String errorMessage) {
                AppLog.error(errorMessage);
            }

            @Override
            public void onSuccess(int subscriptionId, List<SubscriptionItem> subs) {
                // If stop runs or an auto logout begins before this callback arrives, onSubscribed
                // is skipped and the subscription only logs the cancellation.
                if (isActive() && !AutoLogout.inProgress()) {
                    fyiModel.onSubscribed();
                    AppLog.log("FyiSubscription subscribed", true);
                } else {
                    AppLog.log("FyiSubscription subscribe cancelled", true);
                }
            }

        });
    }

    @Override
    protected void stopSubscription() {
        fyiModel.onUnsubscribed();
        AppLog.log("FyiSubscription unsubscribed", true);
    }

    @Override
    protected void bindFragment(final ActivityListener listener) {
        if (listener instanceof TableListFragment) {
            ((TableListFragment) listener).bindTable();
        }
        // Binding moves the model from the LOADING state set at start to NO_NOTIFICATIONS, whether
        // or not the listener is a table.
        fyiModel.setState(FyiModel.State.NO_NOTIFICATIONS);
    }

    @Override
    protected void unbindFragment(final ActivityListener listener) {
        if (listener instanceof TableListFragment) {
            ((TableListFragment) listener).unbindTable();
        }
    }

    @Override
    public FyiModel getFyiModel() {
        return fyiModel;
    }

}
