package atws.shared.persistent;

import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ccp.WatchlistItem;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotePageType;
import search.result.SearchResultItem;
import utils.AppLog;
import utils.ItemList;

/**
 * A watchlist or scanner page as the user's storage keeps it, and as the cloud storage knows it: id, name, kind,
 * rows (or a scanner's parameters), and whether it is in sync with the cloud.
 */
public class WatchlistPage implements QuotePageRecord, WatchlistItem {

    /** Whether the page's latest local state was sent to (or came from) the cloud storage. */
    public static class SyncFlags {
        private boolean m_synced;

        public boolean isSynced() { return m_synced; }
        public void setSynced(boolean synced) { m_synced = synced; }
    }

    private final QuotePageType m_type;
    private String m_name;
    private String m_id;
    private final boolean m_readOnly;
    private String m_source;
    private String m_tableId;
    private String m_hash;
    private String m_defaultId;
    private final boolean m_valid;
    private final ItemList<SearchResultItem> m_rows = new ItemList<SearchResultItem>(true);
    private final SyncFlags m_syncFlags = new SyncFlags();

    public WatchlistPage(QuotePage page) {
        m_type = page.getType();
        m_name = page.getName();
        m_id = page.getPageId();
        m_hash = page.getExtraId();
        m_readOnly = page.isReadOnly();
        m_source = page.getSource();
        m_tableId = page.getTableModel() == null ? null : page.getTableModel().getName();
        m_valid = page.isValid();
        for (int i = 0; i < page.getRows().size(); i++) {
            m_rows.add(page.getRows().get(i));
        }
    }

    private WatchlistPage(JSONObject json) throws JSONException {
        m_type = QuotePageType.fromValue(json.optString("type", null));
        m_name = json.optString("name", null);
        m_id = json.optString("id", null);
        m_readOnly = json.optBoolean("readOnly");
        m_source = json.optString("source", null);
        m_tableId = json.optString("tableId", null);
        m_hash = json.optString("hash", null);
        m_defaultId = json.optString("defaultId", null);
        m_valid = json.optBoolean("valid", true);
        m_syncFlags.setSynced(json.optBoolean("synced"));
        JSONArray rows = json.optJSONArray("rows");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            m_rows.add(SearchResultItem.fromJson(rows.getJSONObject(i)));
        }
    }

    /** A new page of the user with the kind, name and rows of the given one: no cloud id, editable. */
    public static WatchlistPage fromPage(QuotePage page) {
        QuotePage copy = new QuotePage(page.getType(), page.getName(), false, false, null, null, false);
        for (int i = 0; i < page.getRows().size(); i++) {
            copy.addRow(page.getRows().get(i));
        }
        return new WatchlistPage(copy);
    }

    static WatchlistPage fromJson(JSONObject json) throws JSONException {
        return new WatchlistPage(json);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", m_type != null ? m_type.getValue() : null);
        json.put("name", m_name);
        json.put("id", m_id);
        json.put("readOnly", m_readOnly);
        json.put("source", m_source);
        json.put("tableId", m_tableId);
        json.put("hash", m_hash);
        json.put("defaultId", m_defaultId);
        json.put("valid", m_valid);
        json.put("synced", m_syncFlags.isSynced());
        JSONArray rows = new JSONArray();
        for (int i = 0; i < m_rows.size(); i++) {
            rows.put(m_rows.get(i).toJson());
        }
        json.put("rows", rows);
        return json;
    }

    @Override public QuotePageType getType() { return m_type; }
    @Override public String getName() { return m_name; }
    public void setName(String name) { m_name = name; }
    @Override public String getId() { return m_id; }
    public void setId(String id) { m_id = id; }
    public String getWatchlistId() { return m_id; }
    @Override public String getPageId() { return m_id; }
    /** The content hash the cloud storage gave (a page's extra id). */
    @Override public String getExtraId() { return m_hash; }
    @Override public boolean isReadOnly() { return m_readOnly; }
    @Override public String getSource() { return m_source; }
    @Override public String getTableId() { return m_tableId; }
    @Override public boolean isValid() { return m_valid; }
    @Override public ItemList<SearchResultItem> getRows() { return m_rows; }
    @Override public Parcelable getSavedState() { return null; }
    @Override public String getHash() { return m_hash; }
    public String getDefaultId() { return m_defaultId; }
    public void setDefaultId(String defaultId) { m_defaultId = defaultId; }
    public SyncFlags getSyncFlags() { return m_syncFlags; }

    /** A scanner's parameters (its source), or the rows of a watchlist. */
    @Override public String getParams() {
        return m_type == QuotePageType.SCANNER ? m_source : SearchResultItem.toParams(m_rows);
    }

    public void clearSyncState() {
        m_syncFlags.setSynced(false);
    }

    /**
     * Takes the other page's id, hash and content; with keepLocalState the local name and rows stay. Returns
     * whether anything changed; onChanged, if given, runs then.
     */
    public boolean mergeWith(WatchlistPage other, boolean keepLocalState, Runnable onChanged) {
        boolean changed = false;
        if (!AppLog.areEqual(m_id, other.m_id) && AppLog.isNotEmpty(other.m_id)) {
            m_id = other.m_id;
            changed = true;
        }
        if (!AppLog.areEqual(m_hash, other.m_hash)) {
            m_hash = other.m_hash;
            changed = true;
        }
        if (!keepLocalState) {
            if (!AppLog.areEqual(m_name, other.m_name)) {
                m_name = other.m_name;
                changed = true;
            }
            if (!AppLog.areEqual(m_source, other.m_source)) {
                m_source = other.m_source;
                changed = true;
            }
            if (!m_rows.equals(other.m_rows)) {
                m_rows.clear();
                for (int i = 0; i < other.m_rows.size(); i++) {
                    m_rows.add(other.m_rows.get(i));
                }
                changed = true;
            }
        }
        if (changed && onChanged != null) {
            onChanged.run();
        }
        return changed;
    }

    /** The same page: the same id (ids are the cloud's, one for both kinds), or (without ids) the same kind and name. */
    @Override public boolean equals(Object o) {
        if (!(o instanceof WatchlistPage)) {
            return false;
        }
        WatchlistPage p = (WatchlistPage) o;
        if (AppLog.isNotEmpty(m_id) && AppLog.isNotEmpty(p.m_id)) {
            return m_id.equals(p.m_id);
        }
        return m_type == p.m_type && AppLog.areEqual(m_name, p.m_name);
    }

    /** One for all: equal pages need not share a kind, an id or a name. */
    @Override public int hashCode() {
        return 0;
    }

    @Override public String toString() {
        return "WatchlistPage[" + m_type + " name=" + m_name + ", id=" + m_id + "]";
    }
}
