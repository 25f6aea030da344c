/*
 * Connects an FYI settings screen to an FyiSubscription that it creates in its constructor. Its
 * lifecycle hooks start and stop that subscription, and refresh requests are passed on to it. The
 * key this controller reports is the subscription's own key, not the key given to the constructor.
 * The controller does not require notifications.
 */
package atws.activity.fyi;

import android.app.Activity;

import atws.app.SubscriptionKeys;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.fyi.FyiSettingsCallbacks;
import atws.shared.fyi.FyiSubscription;

public class FyiSettingsController extends ActivityBase<FyiSettingsActivity> implements FyiSettingsCallbacks {

    private final FyiSubscription fyiSubscription;

    public FyiSettingsController(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        // The subscription is assigned before the registration below, so getSubscriptionKey, which
        // reads fyiSubscription, returns a key rather than failing if registration asks for it.
        fyiSubscription = createFyiSubscription(this);
        // Registered so the controller can be found through SubscriptionKeys (under its subscription's key).
        SubscriptionKeys.register(this);
    }

    protected static FyiSubscription createFyiSubscription(ActivityBase<? extends Activity> controller) {
        return new FyiSubscription(controller);
    }

    @Override
    protected void startSubscription() {
        fyiSubscription.subscribe();
    }

    @Override
    protected void stopSubscription() {
        fyiSubscription.unsubscribe();
    }

    @Override
    protected boolean isNotificationRequired() {
        return false;
    }

    @Override
    public FyiSubscription.Key getSubscriptionKey() {
        return fyiSubscription.key();
    }

    @Override
    public void refreshSubscription() {
        fyiSubscription.refresh();
    }

}
