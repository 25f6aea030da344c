package atws.shared.persistent;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.AppLog;
import atws.shared.app.UserSettings;

/**
 * One user's settings of the screens: the watchlist pages and the current one, migration flags of the cloud
 * watchlists, the navigation menu's open sections, suppressed dialogs and dismissed tooltips, the last screen.
 */
public class PersistentSettings2 extends UserSettings {

    private final Map<String, String> m_suppressed = new HashMap<>();

    public PersistentSettings2(Context context, String user) {
        super(context, user);
        for (String id : str("SUPPRESSED", "").split(";")) {
            if (!id.isEmpty()) {
                m_suppressed.put(id, "");
            }
        }
    }

    // watchlists

    public synchronized List<WatchlistPage> getPages() {
        List<WatchlistPage> pages = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(str("PAGES", "[]"));
            for (int i = 0; i < a.length(); i++) {
                pages.add(WatchlistPage.fromJson(a.getJSONObject(i)));
            }
        } catch (JSONException e) {
            AppLog.err("stored watchlist pages unreadable", e);
        }
        return pages;
    }

    /** Stores the pages, then runs onSaved (if given). */
    public synchronized void savePages(List<WatchlistPage> pages, Runnable onSaved) {
        JSONArray a = new JSONArray();
        try {
            for (WatchlistPage p : pages) {
                a.put(p.toJson());
            }
        } catch (JSONException e) {
            AppLog.err("watchlist pages not stored", e);
        }
        setStr("PAGES", a.toString());
        if (onSaved != null) {
            onSaved.run();
        }
    }

    /** The option exercise list's filter (0 all, 1 upcoming, 2 expiring within the expiry days). */
    public int getSelectedFilterIndex() { return m_prefs != null ? m_prefs.getInt("EXERCISE_FILTER", 0) : 0; }
    public void setSelectedFilterIndex(int index) { if (m_prefs != null) m_prefs.edit().putInt("EXERCISE_FILTER", index).apply(); }
    public int getExpiryDays() { return m_prefs != null ? m_prefs.getInt("EXPIRY_DAYS", 10) : 10; }
    public void setExpiryDays(int days) { if (m_prefs != null) m_prefs.edit().putInt("EXPIRY_DAYS", days).apply(); }
    /** The day counts chosen lately, each followed by ';'. */
    public String getExpiryDaysList() { return str("EXPIRY_DAYS_LIST", "10;20;"); }
    public void setExpiryDaysList(String list) { setStr("EXPIRY_DAYS_LIST", list); }
    public int getCurrentPage() { return m_prefs != null ? m_prefs.getInt("CURRENT_PAGE", 0) : 0; }
    public void setCurrentPage(int index) { if (m_prefs != null) m_prefs.edit().putInt("CURRENT_PAGE", index).apply(); }
    public boolean needsWatchlistSync() { return !bool("WATCHLISTS_LOCAL_ONLY", false); }
    public boolean saveWatchlistsToCloud() { return needsWatchlistSync(); }
    public void setSaveWatchlistsToCloud(boolean v) { setWatchlistsLocalOnly(!v); }
    public void setWatchlistsLocalOnly(boolean v) { setBool("WATCHLISTS_LOCAL_ONLY", v); }
    public boolean isRememberWarnings() { return bool("REMEMBER_WARNINGS", false); }
    public void setRememberWarnings(boolean v) { setBool("REMEMBER_WARNINGS", v); }
    public boolean isCcpMigrateDone() { return bool("CCP_MIGRATE_DONE", false); }
    public void setCcpMigrateDone(boolean v) { setBool("CCP_MIGRATE_DONE", v); }
    public boolean isNewUserState() { return isNewUser(); }
    public void clearNewUserFlag() { resetNewUser(); }
    public boolean isRegionDefaultsImported() { return bool("REGION_DEFAULTS_IMPORTED", false); }
    public void setRegionDefaultsImported(boolean v) { setBool("REGION_DEFAULTS_IMPORTED", v); }
    public boolean isReservedIdImported() { return bool("RESERVED_ID_IMPORTED", false); }
    public void setReservedIdImported(boolean v) { setBool("RESERVED_ID_IMPORTED", v); }
    public boolean isScannersMigrated() { return bool("SCANNERS_MIGRATED", false); }
    public void setScannersMigrated(boolean v) { setBool("SCANNERS_MIGRATED", v); }
    public boolean isWatchlistImportFromLibrary() { return bool("IMPORT_FROM_LIBRARY", false); }
    public void setImportedFromS3(boolean v) { setBool("IMPORTED_FROM_S3", v); }
    public String getWatchlistMigrateSource() { return bool("IMPORTED_FROM_S3", false) ? "S3" : str("MIGRATE_SOURCE", null); }
    public String getCompanySearchSecTypes() { return str("COMPANY_SEARCH_SEC_TYPES", null); }
    public boolean showConsolidatedExchange() { return bool("SHOW_CONSOLIDATED_EXCHANGE", false); }
    public void setShowConsolidatedExchange(Boolean v) { setBool("SHOW_CONSOLIDATED_EXCHANGE", v != null && v); }

    // screens

    public boolean isSectionExpanded(int sectionId) { return bool("SECTION_EXPANDED." + sectionId, false); }
    public void setSectionExpanded(int sectionId, boolean v) { setBool("SECTION_EXPANDED." + sectionId, v); }
    public boolean isHomepagePreloadDisabled() { return bool("HOMEPAGE_PRELOAD_DISABLED", false); }
    public void setHomepageOpened(boolean v) { setBool("HOMEPAGE_OPENED", v); }
    public String getDismissedTooltips() { return str("DISMISSED_TOOLTIPS", ""); }
    public void setDismissedTooltips(String v) { setStr("DISMISSED_TOOLTIPS", v); }

    /** The screen (fragment) the user was on last; the main screen opens on it. */
    @SuppressWarnings("unchecked")
    public Class<? extends Fragment> getLastFragmentClass() {
        String name = str("LAST_FRAGMENT", null);
        try {
            return name != null ? (Class<? extends Fragment>) Class.forName(name) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public void setLastActiveFragment(Class<? extends Fragment> fragment) {
        setStr("LAST_FRAGMENT", fragment != null ? fragment.getName() : null);
    }

    /** The activity of the last main screen, used when a login finishes; null before the first. */
    public Class<?> mainActivityClass() {
        String name = str("MAIN_ACTIVITY", null);
        try {
            return name != null ? Class.forName(name) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public void setMainActivityClass(Class<?> activity) {
        setStr("MAIN_ACTIVITY", activity != null ? activity.getName() : null);
    }

    /** Ids of the dialogs the user chose not to see again; save() stores changes. */
    public Map<String, String> getSuppressedMap() {
        return m_suppressed;
    }

    public void save() {
        setStr("SUPPRESSED", String.join(";", m_suppressed.keySet()));
    }

    /** Forgets this user's screen settings (the watchlists stay). */
    public void reset() {
        m_suppressed.clear();
        save();
        setDismissedTooltips("");
        setStr("LAST_FRAGMENT", null);
    }
}
