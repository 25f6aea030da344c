package atws.activity.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseFragment;
import atws.app.R;

/**
 * The media tab: the videos offered, one of which may play full screen.
 */
public class VideoFragment extends BaseFragment<VideoSubscription> {
    private VideoSubscription m_subscription;

    @Override
    public VideoSubscription getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
            if (m_subscription == null) {
                m_subscription = new VideoSubscription(createSubscriptionKey());
            }
        }
        return m_subscription;
    }

    public void setSubscription(VideoSubscription subscription) {
        m_subscription = subscription;
    }

    @Override
    protected void onCreateGuarded(Bundle bundle) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.video_list, container, false);
    }

    public void setActive(boolean active) {
        getSubscription().setActive(active);
    }

    public void subscribeIfNeeded() {
        getSubscription().setActive(true);
    }

    public boolean isVideoFullScreen() {
        return getSubscription().getPlayingUrl() != null;
    }

    /**
     * Back leaves a playing video first.
     */
    public boolean onBackPressed() {
        if (isVideoFullScreen()) {
            getSubscription().setPlayingUrl(null);
            return true;
        }
        return false;
    }
}
