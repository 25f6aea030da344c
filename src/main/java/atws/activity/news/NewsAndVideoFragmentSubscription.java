/*
 * Holds the news list controller and the video subscription of the news and media fragment. Each
 * setter keeps the object in its field and also registers it as a child with addSubscription, so
 * both are held for the fragment across re-creation.
 */
package atws.activity.news;

import android.app.Activity;

import atws.activity.video.VideoSubscription;
import atws.shared.activity.base.BaseSubscription;

/**
 * Keeps the subscriptions of the news and the media tabs across re-creation of the fragment.
 */
public class NewsAndVideoFragmentSubscription extends BaseSubscription<Activity> {
    private NewsListController m_newsList;
    private VideoSubscription m_video;

    public NewsAndVideoFragmentSubscription(SubscriptionKey key) {
        super(key);
    }

    public NewsListController getNewsListSubscription() {
        return m_newsList;
    }

    public void setNewsListSubscription(NewsListController subscription) {
        m_newsList = subscription;
        addSubscription(subscription);
    }

    public VideoSubscription getVideoSubscription() {
        return m_video;
    }

    public void setVideoSubscription(VideoSubscription subscription) {
        m_video = subscription;
        addSubscription(subscription);
    }
}
