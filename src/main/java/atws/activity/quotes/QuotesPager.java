package atws.activity.quotes;

/**
 * Links the quotes subscription to the page shown by the quotes fragment. Rows scrolled out of
 * view keep a light subscription through the pager's account target.
 */
public class QuotesPager {
    private final Object m_subscriptionTarget = new Object();
    private QuotesPageView m_pageView;

    public QuotesPageView getPageView() {
        return m_pageView;
    }

    public void setPageView(QuotesPageView pageView) {
        m_pageView = pageView;
    }

    public void setAdapter(QuotesAdapter adapter) {
        m_pageView = adapter == null ? null : new QuotesPageView(adapter);
    }

    /**
     * What rows outside the visible frame subscribe to (the account's market data feed).
     */
    public Object getSubscriptionTarget() {
        return m_subscriptionTarget;
    }

    public void reset() {
        m_pageView = null;
    }
}
