package atws.activity.quotes;

/**
 * The shown page of the quotes pager.
 */
public class QuotesPageView {
    private final QuotesAdapter m_adapter;

    public QuotesPageView(QuotesAdapter adapter) {
        m_adapter = adapter;
    }

    public QuotesAdapter adapter() {
        return m_adapter;
    }

    /**
     * Reloads the page's rows from the page.
     */
    public void refreshPage() {
        m_adapter.loadPage(m_adapter.getPage());
        m_adapter.refresh2();
    }

    /**
     * Shows the page's rows as they now are (rows were added to or removed from the page).
     */
    public void refreshRows() {
        m_adapter.loadPage(m_adapter.getPage());
        m_adapter.refreshRows();
        m_adapter.refresh2();
    }
}
