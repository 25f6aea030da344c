/*
 * Supplies the web-driven settings fragment with the shared TRADING_SETTINGS subscription, reusing
 * it when already registered or creating it otherwise, and pushes the launch arguments into it.
 */
package atws.activity.trades;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.SubscriptionKeys;

public class TradingSettingsFragment<T extends WebDrivenSubscription<?>> extends WebDrivenFragment<T> {

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(final Bundle savedInstanceState) {
        WebDrivenSubscription subscription = (WebDrivenSubscription) locateSubscription(SubscriptionKeys.TRADING_SETTINGS);
        if (subscription == null) {
            subscription = new TradingSettingsSubscription(SubscriptionKeys.TRADING_SETTINGS);
        } else {
            // The cast only checks that the found subscription is a TradingSettingsSubscription;
            // any other type throws ClassCastException.
            subscription = (TradingSettingsSubscription) subscription;
        }
        // Both values are overwritten on every call, with null and false when the fragment has no
        // arguments.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TradingSettingsSubscription) subscription).setConidExchange(args.getString("atws.activity.conidExchange"));
        ((TradingSettingsSubscription) subscription).setOppisim(args.getBoolean("atws.activity.trading.settings.oppisim", false));
        return subscription;
    }
}
