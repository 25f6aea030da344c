/*
 * Reuses the watchlist library fragment but creates a ScannersLibrarySubscription under the
 * SCANNERS_LIBRARY key, so an existing subscription from the watchlist screen is never picked up
 * here.
 */
package atws.activity.ccpcloud;

import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;

public class ScannersLibraryWebAppFragment extends WatchlistLibraryWebAppFragment{

    @Override
    protected WatchlistLibraryWebAppSubscription subscriptionNewInstance() {
        return new ScannersLibrarySubscription(getSubscriptionKey());
    }

    @Override
    protected BaseSubscription.SubscriptionKey getSubscriptionKey() {
        return SubscriptionKeys.SCANNERS_LIBRARY;
    }

}
