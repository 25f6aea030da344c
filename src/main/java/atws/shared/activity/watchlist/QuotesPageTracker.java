package atws.shared.activity.watchlist;

import java.util.List;

import app.control.OrderRecord;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.util.StringResultCallback;
import atws.shared.watchlist.WatchlistManager;
import model.ActivityModel;
import search.result.SearchResultItem;
import utils.AppLog;

/**
 * The pages of the quotes screen and which one is shown. Changes are marked dirty until commit()
 * writes them to the user's storage.
 */
public class QuotesPageTracker {
    public static final int MAX_PAGES = 20;

    private final List<QuotePage> m_pages;
    private boolean m_dirty;
    private boolean m_pending;

    public QuotesPageTracker() {
        m_pages = TableStateManager.getInstance().quotePages();
        if (m_pages.isEmpty()) {
            addPage();
        }
    }

    // ---- rows of a page ----

    public static void addRowToPage(QuotePage page, SearchResultItem item) {
        if (page != null && item != null && page.isRowAllowed(item)) {
            page.addRow(item);
        }
    }

    public static boolean containsRow(QuotePage page, final SearchResultItem item) {
        return page != null && item != null && page.indexOfRow(row -> AppLog.areEqual(row.getModel(), item.getModel())) >= 0;
    }

    public static void track(QuotePage page, SearchResultItem item) {
        if (!containsRow(page, item)) {
            addRowToPage(page, item);
        }
    }

    public static void untrack(QuotePage page, OrderRecord record) {
        if (page == null || record == null) {
            return;
        }
        final ActivityModel model = record.getActivityModel();
        int index = page.indexOfRow(row -> AppLog.areEqual(row.getModel(), model));
        if (index >= 0) {
            page.removeRow(page.getRows().get(index));
        }
    }

    public static void copyPage(QuotePage page, StringResultCallback callback) {
        WatchlistManager.copyWatchlist(page, callback);
    }

    // ---- pages ----

    public List<QuotePage> getPages() {
        return m_pages;
    }

    public int getPageCount() {
        return m_pages.size();
    }

    public QuotePage getPage(int index) {
        return index >= 0 && index < m_pages.size() ? m_pages.get(index) : null;
    }

    public int getCurrentIndex() {
        int index = TableStateManager.getInstance().getCurrentIndex();
        return Math.max(0, Math.min(index, m_pages.size() - 1));
    }

    public void setCurrentIndex(int index) {
        if (index >= 0 && index < m_pages.size()) {
            TableStateManager.getInstance().setCurrentIndex(index);
        }
    }

    public QuotePage getCurrentPage() {
        return getPage(getCurrentIndex());
    }

    public boolean canNavigateForward() {
        return getCurrentIndex() < m_pages.size() - 1;
    }

    public boolean canNavigateBackward() {
        return getCurrentIndex() > 0;
    }

    public String getPageName(QuotePage page) {
        return page == null ? null : page.getName();
    }

    public String getPageTitle(QuotePage page) {
        return getPageName(page);
    }

    /**
     * Index of the page with that name or page id, -1 when none.
     */
    public int indexOfPage(String nameOrId) {
        for (int i = 0; i < m_pages.size(); i++) {
            QuotePage page = m_pages.get(i);
            if (AppLog.areEqual(page.getName(), nameOrId) || (page.getPageId() != null && page.getPageId().equals(nameOrId))) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfPageName(String title) {
        for (int i = 0; i < m_pages.size(); i++) {
            if (AppLog.areEqual(getPageTitle(m_pages.get(i)), title)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isNameAvailable(String name) {
        for (QuotePage page : m_pages) {
            if (page.getName() != null && page.getName().equalsIgnoreCase(name)) {
                return false;
            }
        }
        return !AppLog.isEmpty(name);
    }

    public int getTotalItemCount() {
        int n = 0;
        for (QuotePage page : m_pages) {
            n += page.getRows().size();
        }
        return n;
    }

    /**
     * A page for the item: the current one if it takes it, else the first that does; -1 when a new
     * page must be added, -2 when the item can't be added at all.
     */
    public int findPageFor(SearchResultItem item) {
        if (item == null || item.getModel() == null) {
            return -2;
        }
        QuotePage current = getCurrentPage();
        if (accepts(current, item)) {
            return getCurrentIndex();
        }
        for (int i = 0; i < m_pages.size(); i++) {
            if (accepts(m_pages.get(i), item)) {
                return i;
            }
        }
        return m_pages.size() < MAX_PAGES ? -1 : -2;
    }

    private static boolean accepts(QuotePage page, SearchResultItem item) {
        return page != null && page.isWatchlist() && !page.isReadOnly() && page.isRowAllowed(item);
    }

    /**
     * Reads the pages again from the user's storage (the cloud or a copy changed them); with
     * addIfNeeded, a page is added when none is left.
     */
    public void addDefaultPage(boolean addIfNeeded) {
        TableStateManager.getInstance().reload();
        if (addIfNeeded && m_pages.isEmpty()) {
            addPage();
        }
    }

    public void addPage() {
        int n = m_pages.size() + 1;
        String name = "Watchlist " + n;
        while (!isNameAvailable(name)) {
            name = "Watchlist " + (++n);
        }
        addNamedPage(name);
    }

    public void addNamedPage(String name) {
        m_pages.add(new QuotePage(name, false));
        m_dirty = true;
    }

    public void setPageName(String name) {
        QuotePage page = getCurrentPage();
        if (page != null) {
            TableStateManager.rename(page, name);
            m_dirty = true;
        }
    }

    /**
     * True when the current page may take the name (it is free, or already the page's own).
     */
    public boolean tryRename(String name) {
        QuotePage page = getCurrentPage();
        return page != null && !AppLog.isEmpty(name) && (isNameAvailable(name) || name.equalsIgnoreCase(page.getName()));
    }

    // ---- state ----

    public void notifyChanged() {
        QuotePage page = getCurrentPage();
        if (page != null) {
            page.requestRefresh();
        }
        m_dirty = true;
    }

    public boolean isDirty() {
        return m_dirty;
    }

    public void setDirty(boolean dirty) {
        m_dirty = dirty;
    }

    public boolean isPending() {
        return m_pending;
    }

    public void setPending(boolean pending) {
        m_pending = pending;
    }

    /**
     * Writes the pages to the user's storage; export saves in the cloud what differs from it there (a page copied or
     * made in the library is stored but not yet in the cloud, while the tracker is not dirty).
     */
    public void commit() {
        m_dirty = false;
        TableStateManager.export(true, null);
    }
}
