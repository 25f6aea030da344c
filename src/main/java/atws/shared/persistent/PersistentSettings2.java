package atws.shared.persistent;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import utils.AppLog;
import atws.shared.app.UserSettings;
import contract.ContractInfo;

/**
 * One user's settings of the screens: the watchlist pages and the current one, migration flags of the cloud
 * watchlists, the navigation menu's open sections, suppressed dialogs and dismissed tooltips, the last screen.
 */
public class PersistentSettings2 extends UserSettings {

    /** The user closed the ticket's "show more options" hint. */
    public boolean isShowMoreDismissed() {
        return bool("SHOW_MORE_DISMISSED", false);
    }

    /** Market data also over HTTP (a debug choice of the user's); off unless set. */
    public boolean isHttpEnabled() {
        return bool("HTTP_ENABLED", false);
    }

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
            return;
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

    /** Whether the contract search looks for the sec type (the search settings' switch): all of them until the user turns some off. */
    public boolean isFilterEnabled(ContractInfo type) {
        String types = getCompanySearchSecTypes();
        return types == null || ContractInfo.parseList(types).contains(type);
    }

    public void setFilterEnabled(ContractInfo type, boolean enabled) {
        String types = getCompanySearchSecTypes();
        List<ContractInfo> list = types != null ? ContractInfo.parseList(types) : new ArrayList<>(ContractInfo.allSecTypes());
        if (types == null) {
            list.removeAll(ContractInfo.getExcludedSecTypes());
        }
        list.remove(type);
        if (enabled) {
            list.add(type);
        }
        setStr("COMPANY_SEARCH_SEC_TYPES", ContractInfo.joinSecTypes(list));
    }
    public boolean showConsolidatedExchange() { return bool("SHOW_CONSOLIDATED_EXCHANGE", false); }
    public void setShowConsolidatedExchange(Boolean v) { setBool("SHOW_CONSOLIDATED_EXCHANGE", v != null && v); }

    // contract details

    /** The ids of the contract details sections the user left expanded, and of its partition sections. */
    public LinkedHashSet<String> expandedSections() { return idSet("CD_EXPANDED_SECTIONS"); }
    public boolean hasExpandedSections() { return str("CD_EXPANDED_SECTIONS", null) != null; }
    public void setExpandedSections(LinkedHashSet<String> ids) { m_pendingExpanded = ids; }
    public LinkedHashSet<String> expandedPartitionSections() { return idSet("CD_EXPANDED_PARTITIONS"); }
    public void setExpandedPartitionSections(LinkedHashSet<String> ids) { m_pendingPartitions = ids; }

    private LinkedHashSet<String> m_pendingExpanded;
    private LinkedHashSet<String> m_pendingPartitions;

    private LinkedHashSet<String> idSet(String key) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (String id : str(key, "").split(";")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The user's order of the contract details sections, each with whether it is shown; empty until the user changed it. */
    public Map<PersistentAccess, Boolean> orderedSectionIds() {
        Map<PersistentAccess, Boolean> order = new LinkedHashMap<>();
        for (String entry : str("CD_SECTIONS", "").split(";")) {
            PersistentAccess section = PersistentAccess.forId(entry.startsWith("-") ? entry.substring(1) : entry);
            if (section != null) {
                order.put(section, !entry.startsWith("-"));
            }
        }
        return order;
    }

    public void setOrderedSectionIds(Map<PersistentAccess, Boolean> order) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<PersistentAccess, Boolean> e : order.entrySet()) {
            sb.append(sb.length() > 0 ? ";" : "").append(e.getValue() ? "" : "-").append(e.getKey().id());
        }
        setStr("CD_SECTIONS", sb.toString());
    }

    public boolean showWheelAd() { return bool("SHOW_WHEEL_AD", true); }
    public boolean commonCapabilitiesEnabled() { return bool("COMMON_CAPABILITIES", false); }
    public boolean exchangeLinksEnabled() { return bool("EXCHANGE_LINKS", false); }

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
        if (m_pendingExpanded != null) {
            setStr("CD_EXPANDED_SECTIONS", String.join(";", m_pendingExpanded));
            m_pendingExpanded = null;
        }
        if (m_pendingPartitions != null) {
            setStr("CD_EXPANDED_PARTITIONS", String.join(";", m_pendingPartitions));
            m_pendingPartitions = null;
        }
    }

    /** Forgets this user's screen settings (the watchlists stay). */
    public void reset() {
        m_suppressed.clear();
        save();
        setDismissedTooltips("");
        setStr("LAST_FRAGMENT", null);
    }
}
