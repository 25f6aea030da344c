package atws.shared.activity.watchlist;

import java.util.ArrayList;
import java.util.List;

import app.control.Control;
import app.control.OrderRecord;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.persistent.WatchlistPage;
import atws.shared.util.StringResultCallback;
import atws.shared.watchlist.WatchlistManager;
import model.ActivityModel;
import search.result.SearchResultItem;
import utils.AppLog;

/**
 * The pages of the quotes screen and which one is shown. The pages the user changed are marked until commit()
 * writes them to the user's storage.
 */
public class QuotesPageTracker {
    public static final int MAX_PAGES = 20;

    private final List<QuotePage> m_pages;
    /** The pages the user changed and has yet to store: they keep the change when the stored pages are read again. */
    private final List<QuotePage> m_changed = new ArrayList<>();
    /** The page shown while the user's first pages are awaited; not hers until she changes it. */
    private QuotePage m_placeholder;
    private String m_placeholderName;
    private boolean m_pending;

    public QuotesPageTracker() {
        m_pages = TableStateManager.getInstance().quotePages();
        if (m_pages.isEmpty()) {
            addPage();
            m_changed.clear();
            if (Control.getInstance().getReadOnlyState().isAllowCcpWatchlist()) { // else no first pages are awaited: it is hers
                m_placeholder = m_pages.get(0);
                m_placeholderName = m_placeholder.getName();
                TableStateManager.getInstance().setPlaceholderTracker(this);
            }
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
        for (QuotePage page : m_changed) {
            int index = indexOfPage(AppLog.isEmpty(page.getPageId()) ? page.getName() : page.getPageId());
            if (index >= 0) {
                m_pages.set(index, page);
            } else {
                m_pages.add(page);
            }
        }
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
        QuotePage page = new QuotePage(name, false);
        m_pages.add(page);
        m_changed.add(page);
    }

    public void setPageName(String name) {
        QuotePage page = getCurrentPage();
        if (page != null) {
            TableStateManager.rename(page, name);
            setDirty(true);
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
        setDirty(true);
    }

    public boolean isDirty() {
        return !m_changed.isEmpty();
    }

    /** Whether the user changed the page and has yet to store it. */
    public boolean isChanged(QuotePage page) {
        return m_changed.contains(page);
    }

    /** With true, the shown page is marked changed; with false, no page is. */
    public void setDirty(boolean dirty) {
        if (!dirty) {
            m_changed.clear();
        } else if (getCurrentPage() != null && !m_changed.contains(getCurrentPage())) {
            m_changed.add(getCurrentPage());
        }
    }

    /** The page told of a change: marked when it differs from its stored copy (a refresh of it as stored is none). */
    public void markChanged(QuotePage page) {
        List<WatchlistPage> stored = TableStateManager.getInstance().getPages();
        WatchlistPage p = new WatchlistPage(page);
        int index = stored.indexOf(p);
        if (!m_changed.contains(page) && (index < 0 || !AppLog.areEqual(stored.get(index).getName(), p.getName())
                || !AppLog.areEqual(stored.get(index).getParams(), p.getParams()))) {
            m_changed.add(page);
        }
    }

    /** Whether the placeholder stands unchanged for the user's pages still awaited: nothing of hers is shown. */
    public boolean isPlaceholderShown() {
        return m_changed.isEmpty() && m_pages.contains(m_placeholder);
    }

    /** Whether the page is the placeholder, untouched (no row, its own name, from any screen): not the user's, so never stored. */
    public boolean isPlaceholder(QuotePage page) {
        return page == m_placeholder && !m_changed.contains(page) && page.getRows().isEmpty() && AppLog.areEqual(page.getName(), m_placeholderName);
    }

    public boolean isPending() {
        return m_pending;
    }

    public void setPending(boolean pending) {
        m_pending = pending;
    }

    /**
     * Writes the pages to the user's storage; export saves in the cloud what differs from it there (a page copied or
     * made in the library is stored but not yet in the cloud, while no page is marked). Not while the placeholder
     * stands for the user's pages still awaited: nothing of hers is shown.
     */
    public void commit() {
        if (isPlaceholderShown()) {
            return;
        }
        if (m_changed.contains(m_placeholder)) {
            m_placeholder = null; // changed, it is the user's
        }
        m_changed.clear();
        TableStateManager.export(true, null);
    }
}
