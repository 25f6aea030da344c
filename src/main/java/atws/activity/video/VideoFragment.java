package atws.activity.video;

import android.os.Bundle;

import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenSubscription;

/**
 * The media tab: its web app (VideoSubscription), which may ask for the screen's full size.
 */
public class VideoFragment extends WebDrivenFragment<VideoSubscription> {

    @Override
    protected WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState) {
        VideoSubscription subscription = locateSubscription();
        return subscription != null ? subscription : new VideoSubscription(createSubscriptionKey());
    }

    @Override
    public void setSubscription(VideoSubscription subscription) {
        super.setSubscription(subscription);
    }

    private VideoSubscription videoSubscription() {
        return (VideoSubscription) subscription();
    }

    public void setActive(boolean active) {
        videoSubscription().setActive(active);
    }

    public void subscribeIfNeeded() {
        videoSubscription().setActive(true);
    }

    /** No video plays full screen outside the web app (its page plays them). */
    public boolean isVideoFullScreen() {
        return false;
    }

    /**
     * Back while the web app shows at full size goes to the web app.
     */
    public boolean onBackPressed() {
        return videoSubscription().onBackPressed();
    }
}
