package atws.activity.quotes;

import java.util.ArrayList;
import java.util.List;

import atws.shared.activity.watchlist.QuotePage;
import model.ActivityModel;
import search.result.SearchResultItem;

/**
 * Keeps a scanner page of the quotes screen in step with its results while the page is shown.
 */
public class ScannerSubscription {
    private final QuotesSubscription m_quotes;
    private final String m_pageId;
    private boolean m_running;

    public ScannerSubscription(QuotesSubscription quotes) {
        m_quotes = quotes;
        QuotePage page = quotes.getSorter().getCurrentPage();
        m_pageId = page == null ? null : page.getPageId();
        m_running = true;
    }

    public String getPageId() {
        return m_pageId;
    }

    public boolean isRunning() {
        return m_running;
    }

    public void start() {
        m_running = true;
    }

    public void stop() {
        m_running = false;
    }

    /**
     * Applies the scanner's current results to the page.
     */
    public void refresh() {
        QuotePage page = m_quotes.getSorter().getCurrentPage();
        if (!m_running || page == null || !page.isScanner()) {
            return;
        }
        List<ActivityModel> models = new ArrayList<>();
        for (SearchResultItem item : page.getRows()) {
            if (item.getModel() != null) {
                models.add(item.getModel());
            }
        }
        m_quotes.syncScannerRows(models);
    }
}
