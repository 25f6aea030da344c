/*
 * Subscription for the news details screen. It keeps its own active flag and hides the PDF viewer
 * button on the UI thread. Attaching an activity first runs the base attach, then rejects any
 * activity that is not a NewsDetailsActivity, and otherwise sets the flag from that activity's
 * viewLogic() result. Registration goes through SubscriptionKeys.
 */
package atws.activity.news;

import android.app.Activity;
import android.view.View;

import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.subscription.WebDrivenSubscription;
import atws.shared.util.ViewUtils;

public class NewsDetailsController extends WebDrivenSubscription {
    public NewsDetailsController(String t, SubscriptionKey key) {
        super(t, key);
    }

    /**
     * Starts false and changes only through setActive, which attachActivity calls with the
     * screen's viewLogic() result.
     */
    private boolean active = false;

    @Override
    public boolean getActive() {
        return active;
    }

    @Override
    public void setActive(final boolean active) {
        this.active = active;
    }

    @Override
    protected void register() {
        SubscriptionKeys.register(this);
    }

    @Override
    protected void attachActivity(final Activity activity) {
        super.attachActivity(activity);
        // The type check comes after super.attachActivity, so the base class has already handled a
        // wrong activity by the time this throws.
        if (!(activity instanceof NewsDetailsActivity)) {
            throw new IllegalArgumentException(activity + " has wrong type. Is expected NewsDetailsActivity");
        }
        setActive(((NewsDetailsActivity) activity).viewLogic());
    }

    /**
     * Hides the PDF viewer button.
     */
    @Override
    protected void updatePdfButton() {
        final Activity activity = getActivity();
        if (activity instanceof NewsDetailsActivity) {
            final View view = ((NewsDetailsActivity)activity).openInPDFViewerButton();
            // The button is looked up on the calling thread, but hiding it goes through
            // runOnUiThread, so the visibility change runs on the UI thread whatever thread calls
            // this.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setVisible(view, false);
                }
            });
        }
        // The base behaviour runs once the hide is queued, which may be before the hide has
        // happened.
        super.updatePdfButton();
    }
}
