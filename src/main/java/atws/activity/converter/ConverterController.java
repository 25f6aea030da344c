/*
 * Parent subscription for the converter screen that only holds a ConverterModel and registers it
 * as a child through addSubscription; its own lifecycle hooks do nothing.
 */
package atws.activity.converter;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

class ConverterController extends BaseSubscription {

    private ConverterModel subscription;

    ConverterModel getSubscription() {
        return subscription;
    }

    ConverterController(Activity activity) {
        super(activity);
    }

    void setSubscription(ConverterModel subscription) {
        this.subscription = subscription;
        // The cast requires the model to be a BaseSubscription at runtime, otherwise this throws
        // ClassCastException.
        addSubscription((BaseSubscription) subscription);
    }

    @Override
    protected void onDataStart() {
        // Do nothing
    }

    @Override
    protected void onActivityStop(Activity activity) {
        // Do nothing
    }

    @Override
    protected void onActivityStart(Activity activity) {
        // Do nothing
    }

    @Override
    protected void onDataStop() {
        // Do nothing
    }
}
