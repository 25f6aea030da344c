package atws.shared.news;

import android.os.Handler;
import android.os.Looper;

import atws.shared.subscription.BaseListController;

/**
 * Runs a news subscription while its section is shown (active): once activated, the contract's
 * headlines are asked for; when they come, the subscription holds them and the adapter is told
 * (on the UI thread).
 */
public class NewsController {
    private final NewsSubscription m_subscription = new NewsSubscription();
    private final String m_conidEx;
    private final String m_types;
    private NewsAdapter m_adapter;
    private boolean m_active;

    /** For the contract's headlines of the kinds given (null: its news). */
    public NewsController(String conidEx, String types) {
        m_conidEx = conidEx;
        m_types = types;
    }

    public NewsSubscription getSubscription() {
        return m_subscription;
    }

    public void setAdapter(NewsAdapter adapter) {
        m_adapter = adapter;
    }

    public boolean isActive() {
        return m_active;
    }

    public void setActive(boolean active) {
        m_active = active;
        if (active) {
            m_adapter.onRefresh();
            BaseListController.requestHeadlines(m_conidEx, null, m_types, headlines -> new Handler(Looper.getMainLooper()).post(() -> {
                m_subscription.setResult(headlines);
                m_adapter.onUpdate();
            }));
        }
    }
}
