/*
 * Builds the combo subscription from the fragment arguments and tears it down when the fragment is
 * destroyed. locateOrCreateSubscription makes a new WebAppComboSubscription, copies the five
 * intent values into it and logs them. Any value is null when the arguments or that key are
 * absent. onDestroyGuarded unsubscribes the stream and removes the subscription from
 * SubscriptionKeys.
 */
package atws.activity.combo.webapp;

import android.os.Bundle;

import utils.AppLog;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.SubscriptionKeys;

public class WebAppComboFragment<T extends WebAppComboSubscription> extends WebDrivenFragment<T>{

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        // A new subscription is created on every call; savedInstanceState is not used to find an
        // existing one.
        WebAppComboSubscription subscription = new WebAppComboSubscription(getActivity());
        Bundle extras = getArguments();
        String conid = extras != null ? extras.getString("atws.activity.conid") : null;
        String symbol = extras != null ? extras.getString("atws.activity.symbol") : null;
        String underlyingSecType = extras != null ? extras.getString("atws.activity.underlying.secType"): null;
        String exchange = extras != null ? extras.getString("atws.activity.exchange") : null;
        String secType = extras != null ? extras.getString("atws.activity.secType") : null;

        AppLog.log(String.format("WebAppComboFragment: conid=%s, symbol=%s, undSecType=%s, exch=%s, secType=%s)", conid, symbol, underlyingSecType, exchange, secType), true);

        // setComboParams must run before the handshake, because getProtocol builds the request
        // from these fields.
        subscription.setComboParams(conid, symbol, underlyingSecType, exchange, secType);

        return subscription;
    }


    /**
     * Unsubscribes and removes the subscription when the fragment is destroyed.
     */
    @Override
    protected void onDestroyGuarded() {
        // The base cleanup runs first, and subscription() is still read afterwards to unsubscribe
        // and unregister it.
        super.onDestroyGuarded();
        WebDrivenSubscription subscription = subscription();
        if (subscription != null) {
            subscription.unsubscribeFromStream();
             SubscriptionKeys.remove(subscription);
        }
    }
}
