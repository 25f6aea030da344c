package atws.shared.persistent;

import java.util.LinkedHashMap;
import java.util.Map;

import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.app.R;
import atws.shared.resources.ResourceStrings;
import utils.AppLog;

/**
 * The stored screen descriptors that depend on the server's column mapping, and the sections of the
 * contract details screen: each with its id (the key its stored state goes under), its title and
 * whether it starts expanded. The user's stored order of the sections (orderedSectionIds) refers
 * to them by id.
 */
public class PersistentAccess {

    private static volatile int s_generation;

    private static final Map<String, PersistentAccess> BY_ID = new LinkedHashMap<>();

    public static final PersistentAccess MARKET_DATA = new PersistentAccess("md", R.string.CD_MARKET_DATA, true);
    public static final PersistentAccess LEGS = new PersistentAccess("legs", R.string.LEGS_HEADER, true);
    public static final PersistentAccess PARTITIONS = new PersistentAccess("partitions", R.string.CD_PARTITIONS, false);
    public static final PersistentAccess RELATED_POSITIONS = new PersistentAccess("related", R.string.CD_RELATED_POSITIONS, false);
    public static final PersistentAccess UNDERLYING = new PersistentAccess("underlying", R.string.CD_UNDERLYING, false);
    public static final PersistentAccess PERFORMANCE = new PersistentAccess("performance", R.string.CD_PERFORMANCE, false);
    public static final PersistentAccess OVERVIEW = new PersistentAccess("overview", R.string.CD_OVERVIEW, true);
    public static final PersistentAccess BONDS = new PersistentAccess("bonds", R.string.BOND_DETAILS, true);
    public static final PersistentAccess MUTUAL_FUNDS = new PersistentAccess("mfunds", R.string.CD_FUND_DESCRIPTION, false);
    public static final PersistentAccess CALENDAR = new PersistentAccess("calendar", R.string.CALENDAR, false);
    public static final PersistentAccess NEWS = new PersistentAccess("news", R.string.CD_NEWS, false);
    public static final PersistentAccess RESEARCH = new PersistentAccess("research", R.string.RESEARCH, false);
    public static final PersistentAccess WEB_RESEARCH = new PersistentAccess("webresearch", R.string.CD_WEB_RESEARCH, false);
    public static final PersistentAccess ANALYST_RATINGS = new PersistentAccess("ratings", R.string.CD_ANALYST_RATINGS, false);
    public static final PersistentAccess ASK_IBOT = new PersistentAccess("askibot", R.string.IBOT, false);
    public static final PersistentAccess FUNDAMENTALS = new PersistentAccess("fundamentals", R.string.CD_FUNDAMENTALS, false);

    private final String m_id;
    private final int m_titleId;
    private final boolean m_expanded;
    private WebAppSettings m_webAppSettings;

    private PersistentAccess(String id, int titleId, boolean expanded) {
        m_id = id;
        m_titleId = titleId;
        m_expanded = expanded;
        BY_ID.put(id, this);
    }

    /** The column mapping changed: descriptors built from the old one are out of date. */
    public static void refresh() {
        s_generation++;
        AppLog.log("PersistentAccess.refresh() generation=" + s_generation, true);
    }

    public String id() {
        return m_id;
    }

    public String title() {
        return ResourceStrings.getString(m_titleId);
    }

    /** Whether the section starts expanded: as the user left it, else by default. */
    public boolean expandedState() {
        PersistentSettings2 settings = UserPersistentStorage.instance();
        return settings != null && settings.hasExpandedSections() ? settings.expandedSections().contains(m_id) : m_expanded;
    }

    /** The section of an id; null for an unknown one. */
    public static PersistentAccess forId(String id) {
        return BY_ID.get(id);
    }

    /** The sections in their default order, all enabled. */
    public static Map<PersistentAccess, Boolean> defaultOrder() {
        Map<PersistentAccess, Boolean> order = new LinkedHashMap<>();
        for (PersistentAccess section : BY_ID.values()) {
            order.put(section, Boolean.TRUE);
        }
        return order;
    }

    /**
     * A section filled by a web app of the server's mapping (columns.json): the fundamentals at their address, whose
     * "more" opens the page "full" there; null when the id names none or the mapping has no address for it.
     */
    public static PersistentAccess webAppSection(String id) {
        RestWebAppDescriptor web = FUNDAMENTALS.m_id.equals(id) ? RestWebAppDescriptor.findDescriptor(WebAppType.FUNDAMENTALS) : null;
        if (web == null) {
            return null;
        }
        FUNDAMENTALS.m_webAppSettings = new WebAppSettings(web.getRestDescriptor().getBaseUrl(), null, "full");
        return FUNDAMENTALS;
    }

    /** The web app of a web-app section (its page name is the section's id); null for the app's own sections. */
    public WebAppSettings webAppSettings() {
        return m_webAppSettings;
    }

    public String pageName() {
        return m_id;
    }

    /** Where a web-app section's page is: its base URL, the page's path and the page that "more" opens. */
    public static class WebAppSettings {
        private final String m_baseUrl;
        private final String m_relUrl;
        private final String m_moreUrl;

        public WebAppSettings(String baseUrl, String relUrl, String moreUrl) {
            m_baseUrl = baseUrl;
            m_relUrl = relUrl;
            m_moreUrl = moreUrl;
        }

        public String baseUrl() {
            return m_baseUrl;
        }

        public String relUrl() {
            return m_relUrl;
        }

        public String moreUrl() {
            return m_moreUrl;
        }
    }

    @Override
    public String toString() {
        return m_id;
    }
}
