package atws.activity.news;

import atws.shared.activity.base.BaseSubscription;

/**
 * Data side of the news and media screen: the fragment's subscription, and whether a web app is
 * shown full screen and under which title.
 */
public class NewsAndVideoSubscription extends BaseSubscription<NewsAndVideoActivity> {
    private NewsAndVideoFragmentSubscription m_fragmentSubscription;
    private boolean m_webAppFullScreen;
    private String m_title;

    public NewsAndVideoSubscription(SubscriptionKey key) {
        super(key);
    }

    public NewsAndVideoFragmentSubscription getFragmentSubscription() {
        return m_fragmentSubscription;
    }

    public void setFragmentSubscription(NewsAndVideoFragmentSubscription subscription) {
        m_fragmentSubscription = subscription;
    }

    public boolean isWebAppFullScreen() {
        return m_webAppFullScreen;
    }

    public String getTitle() {
        return m_title;
    }

    public void setWebAppState(boolean fullScreen, String title) {
        m_webAppFullScreen = fullScreen;
        m_title = title;
    }
}
