package atws.shared.activity.tables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import atws.shared.activity.table.ExportListener;
import app.control.Control;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotePageType;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.persistent.PersistentSettings2;
import atws.shared.persistent.QuotesState;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.WatchlistPage;
import atws.shared.watchlist.WatchlistManager;
import ccp.WatchlistItem;
import utils.AppLog;

/**
 * The user's watchlist pages as stored in the user's persistent storage, and the page last shown.
 * Pages are read from the storage when first needed and written back by export().
 */
public class TableStateManager {
    private static TableStateManager s_instance;
    private static volatile List<WatchlistPage> s_serverLists = new ArrayList<>();

    private final List<QuotePage> m_pages = new ArrayList<>();
    private int m_currentIndex;
    private boolean m_loaded;
    /** The tracker that shows a placeholder while the user's first pages are awaited: an export stores nothing meanwhile. */
    private QuotesPageTracker m_placeholderTracker;
    /** The pages saved in the cloud without an id whose answer (their id) is still awaited, by their name now: the name each was
     *  sent under (its answer's). Not sent again as new lists meanwhile. */
    private final Map<String, String> m_unanswered = Collections.synchronizedMap(new HashMap<String, String>());

    public static synchronized TableStateManager getInstance() {
        if (s_instance == null) {
            s_instance = new TableStateManager();
        }
        return s_instance;
    }

    /**
     * Forgets the pages read for the user who logged out.
     */
    public static synchronized void reset() {
        s_instance = null;
        s_serverLists = new ArrayList<>();
    }

    private static PersistentSettings2 storage() {
        return UserPersistentStorage.instance();
    }

    /**
     * The stored pages.
     */
    public List<WatchlistPage> getPages() {
        PersistentSettings2 settings = storage();
        return settings == null ? new ArrayList<WatchlistPage>() : settings.getPages();
    }

    /**
     * The pages as shown by the quotes screen (one list shared by all its trackers).
     */
    public synchronized List<QuotePage> quotePages() {
        if (!m_loaded) {
            m_loaded = true;
            m_pages.clear();
            for (WatchlistPage page : getPages()) {
                m_pages.add(new QuotePage(page));
            }
            PersistentSettings2 settings = storage();
            m_currentIndex = settings == null ? 0 : settings.getCurrentPage();
        }
        return m_pages;
    }

    /** Reads the pages again from the user's storage, into the same list. */
    public synchronized void reload() {
        m_loaded = false;
        quotePages();
    }

    /** The pages saved in the cloud without an id whose answer is still awaited, by their name now. */
    public Map<String, String> unanswered() {
        return m_unanswered;
    }

    /** The page is renamed: one whose save is awaited stays awaited under its new name. */
    public void renamed(String name, String newName) {
        String sent = m_unanswered.remove(name);
        if (sent != null) {
            m_unanswered.put(newName, sent);
        }
    }

    /** The index among the pages of the one whose save was sent under the name, unanswered and renamed since; -1 if none. */
    public int indexOfRenamed(List<WatchlistPage> pages, String sentName) {
        for (int i = 0; i < pages.size(); i++) {
            String name = pages.get(i).getName();
            if (AppLog.isEmpty(pages.get(i).getId()) && AppLog.areEqual(m_unanswered.get(name), sentName)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized void setPlaceholderTracker(QuotesPageTracker tracker) {
        m_placeholderTracker = tracker;
    }

    public synchronized int getCurrentIndex() {
        return m_currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        m_currentIndex = index;
    }

    /**
     * Writes the shown pages and the current page back to the user's storage. When the user keeps
     * the watchlists in the cloud, the pages that are new, changed since they were last stored or
     * not yet known there are saved there and the removed ones removed; a page the cloud gave an id in the meantime
     * takes it first. Scanners go to the cloud's scanners (saved or deleted), which the server may keep for any user.
     */
    public static void export(boolean force, final ExportListener listener) {
        TableStateManager manager = getInstance();
        final PersistentSettings2 settings = storage();
        if (settings == null || (!manager.m_loaded && !force) || (!force && manager.m_placeholderTracker != null
                && manager.m_placeholderTracker.isPlaceholderShown())) {
            if (listener != null) {
                if (settings == null) {
                    listener.onFailure();
                } else {
                    listener.onSuccess();
                }
            }
            return;
        }
        List<WatchlistPage> stored = settings.getPages();
        List<WatchlistPage> pages = new ArrayList<>();
        List<WatchlistItem> changed = new ArrayList<>();
        List<WatchlistItem> scanners = new ArrayList<>();
        synchronized (manager) {
            for (QuotePage page : manager.quotePages()) {
                if (manager.m_placeholderTracker != null && manager.m_placeholderTracker.isPlaceholder(page)) {
                    continue;
                }
                int index = stored.indexOf(new WatchlistPage(page));
                if (index >= 0 && AppLog.isEmpty(page.getPageId())) {
                    page.applyPersisted(stored.get(index));
                }
                WatchlistPage p = new WatchlistPage(page);
                if (AppLog.isNotEmpty(p.getId())) {
                    manager.m_unanswered.remove(p.getName()); // its id came (a change made meanwhile went with the answer)
                }
                if (!page.isReadOnly() && (index < 0 || AppLog.isEmpty(p.getId()) || !sameContent(stored.get(index), p))
                        && !(AppLog.isEmpty(p.getId()) && manager.m_unanswered.containsKey(p.getName()))) {
                    (page.isScanner() ? scanners : changed).add(p);
                }
                pages.add(p);
            }
        }
        List<WatchlistItem> removed = new ArrayList<>();
        List<WatchlistItem> removedScanners = new ArrayList<>();
        for (WatchlistPage p : stored) {
            if (!pages.contains(p) && AppLog.isNotEmpty(p.getId()) && !p.isReadOnly()) {
                (p.getType() == QuotePageType.SCANNER ? removedScanners : removed).add(p);
            }
        }
        final int current = manager.getCurrentIndex();
        settings.savePages(pages, new Runnable() {
            @Override
            public void run() {
                settings.setCurrentPage(current);
            }
        });
        if (settings.saveWatchlistsToCloud() && Control.getInstance().isLoggedIn()) {
            if (!changed.isEmpty()) {
                WatchlistManager.saveWatchlists(changed, false);
            }
            for (WatchlistItem item : changed) {
                if (AppLog.isEmpty(item.getId())) {
                    manager.m_unanswered.put(item.getName(), item.getName());
                }
            }
            WatchlistManager.removeLocalWatchlists(removed);
        }
        if (Control.getInstance().isLoggedIn()) {
            if (!scanners.isEmpty()) {
                WatchlistManager.saveScanners(scanners);
            }
            WatchlistManager.sendScanners(removedScanners);
        }
        // told once the cloud is (the logout's export ends the session then)
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Renames the page; a watchlist in the user's storage at once, and in the cloud when the user keeps it there.
     */
    public static void rename(QuotePage page, String name) {
        getInstance().renamed(page.getName(), name);
        page.setName(name);
        if (page.isWatchlist()) {
            WatchlistManager.renameWatchlist(page.getPageId(), name);
            saveInCloud(page);
        }
    }

    /** Saves the watchlist (one the cloud knows) there, when the user keeps the watchlists in the cloud. */
    public static void saveInCloud(QuotePage page) {
        PersistentSettings2 settings = storage();
        if (page.isWatchlist() && settings != null && settings.saveWatchlistsToCloud() && Control.getInstance().isLoggedIn()) {
            WatchlistManager.saveWatchlist(new WatchlistPage(page));
        }
    }

    /** Writes the pages back now (as export does). */
    public void save() {
        export(true, null);
    }

    private static boolean sameContent(WatchlistPage a, WatchlistPage b) {
        return AppLog.areEqual(a.getName(), b.getName()) && AppLog.areEqual(a.getParams(), b.getParams());
    }

    public static QuotesState getQuotesState() {
        return new QuotesState(getInstance().quotePages());
    }

    /**
     * The watchlists offered by default for an account: the user's own stored watchlists, then the
     * lists the server offered in its last answer that are not among them; one empty list when
     * there are none.
     */
    public static Vector<WatchlistPage> getPredefined(String accountId) {
        Vector<WatchlistPage> result = new Vector<>();
        PersistentSettings2 settings = storage();
        List<WatchlistPage> own = settings == null ? new ArrayList<WatchlistPage>() : settings.getPages();
        for (WatchlistPage page : own) {
            if (page.getType() == QuotePageType.WATCHLIST) {
                result.add(page);
            }
        }
        for (WatchlistPage page : s_serverLists) {
            if (!result.contains(page)) {
                result.add(page);
            }
        }
        if (result.isEmpty()) {
            result.add(new WatchlistPage(new QuotePage("Watchlist", true)));
        }
        AppLog.debug("TableStateManager.getPredefined(" + accountId + ") -> " + result.size());
        return result;
    }

    /** The lists the server offered in its last answer to a watchlist request. */
    public static void setServerLists(List<WatchlistPage> lists) {
        s_serverLists = new ArrayList<>(lists);
    }

    /**
     * Saving to the cloud was turned off: the pages stay in the device storage only.
     */
    public static void onCloudSaveDisabled(PersistentSettings2 settings) {
        if (settings != null) {
            for (WatchlistPage page : settings.getPages()) {
                page.clearSyncState();
            }
            settings.savePages(settings.getPages(), null);
        }
    }
}
