package atws.activity.quotes;

import atws.shared.activity.watchlist.QuotePage;
import atws.shared.util.StringResultCallback;
import atws.shared.watchlist.WatchlistManager;
import scanners.Scanner;
import utils.AppLog;

/**
 * Keeps a scanner page of the quotes screen in step with its results while the page is shown: made
 * for the page, and refreshed, it runs the page's scanner.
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
        refresh();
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
     * Runs the page's scanner at the server and applies its results to the page. A page changed since its rows came
     * (Edit Scanner's new parameters) is stored first, so that the server runs what the page holds.
     */
    public void refresh() {
        QuotePage page = m_quotes.getSorter().getCurrentPage();
        if (!m_running || page == null || !page.isScanner()) {
            return;
        }
        if (page.hasPendingChanges()) {
            m_quotes.getSorter().commit();
        }
        WatchlistManager.runScanner(m_pageId, page.isReadOnly(), new StringResultCallback<Scanner>() {
            @Override
            public void onResult(Scanner scanner) {
                m_quotes.syncScannerRows(scanner.getModels());
            }

            @Override
            public void onFailure(String message) {
                AppLog.error("ScannerSubscription: the scanner " + m_pageId + " did not run: " + message);
            }
        });
    }
}
