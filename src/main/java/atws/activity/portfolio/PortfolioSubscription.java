package atws.activity.portfolio;

import android.app.Activity;

import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;

/**
 * Data side of the portfolio screens: the portfolio data, shared by the portfolio table and the
 * trade launchpad. The table redraws when the data changes.
 */
public class PortfolioSubscription extends BaseSubscription<Activity> {
    private final PortfolioData m_data;
    private Runnable m_redraw;

    public PortfolioSubscription(SubscriptionKey key, PortfolioData data) {
        super(key);
        m_data = data != null ? data : new PortfolioData();
        SubscriptionKeys.register(this);
    }

    public PortfolioData getData() {
        return m_data;
    }

    public boolean isLoading() {
        return m_data.isLoading();
    }

    void setRedraw(Runnable redraw) {
        if (m_redraw != null) {
            m_data.removeListener(m_redraw);
        }
        m_redraw = redraw;
        if (redraw != null) {
            m_data.addListener(redraw);
        }
    }

    @Override
    protected void onActivityDetached(Activity activity) {
        setRedraw(null);
    }
}
