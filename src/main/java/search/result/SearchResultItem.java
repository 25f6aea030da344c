package search.result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.ActivityModel;

/**
 * One row of a watchlist or scanner page: the contract (its ActivityModel) with the names shown for
 * it. Rows are equal when they name the same contract. Stored and sent as JSON
 * {"C": conidEx, "S": symbol, "N": name, "D": description, "CN": company name, "T": sec type}.
 */
public class SearchResultItem {
    private final ActivityModel m_model;
    private String m_symbol;
    private String m_name;
    private String m_description;
    private String m_companyName;
    private String m_secType;

    public SearchResultItem(ActivityModel model) {
        m_model = model;
    }

    public ActivityModel getModel() {
        return m_model;
    }

    /** The conid part of the row's conidEx, as text. */
    public String getConid() {
        String conidEx = m_model.getConidExchange();
        int at = conidEx.indexOf('@');
        return at >= 0 ? conidEx.substring(0, at) : conidEx;
    }

    /** A row naming a contract can be opened; an empty one cannot. */
    public boolean isSelectable() {
        return !m_model.getConidExchange().isEmpty();
    }

    public String getExchange() {
        return ActivityModel.exchangeOf(m_model.getConidExchange());
    }

    public String getSymbol() {
        return m_symbol;
    }

    /** The name shown for the row: the given one, else the symbol. */
    public String getName() {
        return m_name != null ? m_name : m_symbol;
    }

    public String getDescription() {
        return m_description;
    }

    public String getCompanyName() {
        return m_companyName;
    }

    public String getSecType() {
        return m_secType;
    }

    /** The names follow the record of the row's contract, where it has them. */
    public void updateFrom(app.control.OrderRecord record) {
        if (record.getSymbol() != null) {
            m_symbol = record.getSymbol();
        }
        if (record.getContractDescription() != null) {
            m_description = record.getContractDescription();
        }
        if (record.getSecType() != null) {
            m_secType = record.getSecType();
        }
    }

    public SearchResultItem setNames(String symbol, String name, String description, String companyName, String secType) {
        m_symbol = symbol;
        m_name = name;
        m_description = description;
        m_companyName = companyName;
        m_secType = secType;
        return this;
    }

    public static SearchResultItem fromJson(JSONObject json) {
        return new SearchResultItem(new ActivityModel(json.optString("C"))).setNames(
                opt(json, "S"), opt(json, "N"), opt(json, "D"), opt(json, "CN"), opt(json, "T"));
    }

    private static String opt(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("C", m_model.getConidExchange());
            json.putOpt("S", m_symbol);
            json.putOpt("N", m_name);
            json.putOpt("D", m_description);
            json.putOpt("CN", m_companyName);
            json.putOpt("T", m_secType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** The PARAMS text of a watchlist holding these rows: {"I": [row, ...]}. */
    public static String toParams(Iterable<SearchResultItem> rows) {
        JSONArray items = new JSONArray();
        for (SearchResultItem row : rows) {
            items.put(row.toJson());
        }
        try {
            return new JSONObject().put("I", items).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchResultItem && m_model.equals(((SearchResultItem) o).m_model);
    }

    @Override
    public int hashCode() {
        return m_model.hashCode();
    }

    @Override
    public String toString() {
        return (m_symbol != null ? m_symbol + " " : "") + m_model;
    }
}
