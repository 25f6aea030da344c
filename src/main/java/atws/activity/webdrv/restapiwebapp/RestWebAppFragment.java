/*
 * Base fragment for REST API web apps that reuses the located subscription or asks the subclass
 * for a new one. It then hands the subscription the WebAppUrlData found in the fragment arguments.
 */
package atws.activity.webdrv.restapiwebapp;

import android.os.Bundle;

import atws.activity.webdrv.WebAppProcessor;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;

/**
 * Base class for hosting fragment of web apps like conid type webapp.
 */
abstract public class RestWebAppFragment extends WebDrivenFragment<RestWebAppSubscription> {

    @Override
    public WebAppProcessor.WebappType webappType() {
        return WebAppProcessor.WebappType.RestApiWebapp;
    }

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        // Only when no subscription can be located does the subclass factory create one.
        RestWebAppSubscription subscription = (RestWebAppSubscription) locateSubscription();
        if (subscription == null) {
            subscription = newSubscriptionInstance();
        }
        // The URL data is set on every call, even on a reused subscription, so it follows the
        // current arguments; with no arguments or no such parcelable it is set to null.
        Bundle b = getArguments();
        WebAppUrlData data = b != null ? (WebAppUrlData) b.getParcelable("atws.activity.webapp.url.data") : null;
        subscription.setUrlData(data);
        return subscription;
    }

    /**
     * Subclass must implement to supply subscription object to be used by the framework.
     */
    protected abstract RestWebAppSubscription newSubscriptionInstance();

    @Override
    public void onPageLoadingFinished() {
        WebDrivenSubscription sub = subscription();
        if (sub instanceof RestWebAppSubscription) {
            ((RestWebAppSubscription) sub).isActivityAttached();
        }
    }
}
