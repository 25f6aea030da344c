/*
 * Fragment that hosts the columns chooser web page and points its subscription at the layout being
 * edited. It reuses the subscription registered under COLUMNS_CHOOSER, or creates one, and on
 * every call sets the layout id and type from the fragment arguments. An existing subscription is
 * therefore retargeted to the current layout. With no arguments, both values are passed on as
 * null.
 */
package atws.activity.columnchooser;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.app.SubscriptionKeys;

import utils.AppLog;

public class WebAppColumnsChooserFragment<T extends WebAppColumnsChooserSubscription> extends WebDrivenFragment<T> {

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle intentExtras) {
        WebDrivenSubscription subs = (WebDrivenSubscription) locateSubscription(SubscriptionKeys.COLUMNS_CHOOSER);
        WebAppColumnsChooserSubscription wcs = subs != null ? (WebAppColumnsChooserSubscription) subs : new WebAppColumnsChooserSubscription(SubscriptionKeys.COLUMNS_CHOOSER);
        // layout id/type come from the fragment arguments
        Bundle extras = getArguments();
        String layoutId = extras != null ? extras.getString("atws.layout_id") : null;
        String layoutType = extras != null ? extras.getString("atws.layout_type") : null;
        AppLog.log(String.format("WebAppColumnsChooserFragment.locateOrCreateSubscription: layoutId=%s, layoutType=%s)", layoutId, layoutType), true);
        wcs.setLayout(layoutId, layoutType);
        return wcs;
    }
}
