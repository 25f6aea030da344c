package atws.activity.video;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

/**
 * Data side of the media list: whether it is the tab in view and which video plays.
 */
public class VideoSubscription extends BaseSubscription<Activity> {
    private boolean m_active;
    private String m_playingUrl;

    public VideoSubscription(SubscriptionKey key) {
        super(key);
    }

    public boolean isActive() {
        return m_active;
    }

    public void setActive(boolean active) {
        m_active = active;
    }

    public String getPlayingUrl() {
        return m_playingUrl;
    }

    public void setPlayingUrl(String url) {
        m_playingUrl = url;
    }
}
