/*
 * Reads the server's JSON once, in the constructor, into two lists of label/value options and
 * three defaults, and starts the settings in use from those defaults. The getters hand back what
 * was read, and setPriceCapData replaces the settings in use. Both label lookups share one search
 * over their list.
 */
package atws.shared.activity.order;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.HttpTransport;

/**
 * The user's price cap preset for mid-price orders (JSON from the server): the price caps and
 * offset types offered (label and value each), the defaults, and the settings in use.
 */
public class OrderDetailsModel {
    private final List<HttpTransport> m_priceCaps;
    private final List<HttpTransport> m_offsetTypes;
    private final String m_defaultPriceCap;
    private final String m_defaultOffset;
    private final String m_defaultOffsetType;
    private OrderUpdate m_data;

    public OrderDetailsModel(JSONObject json) {
        m_priceCaps = options(json.optJSONArray("PCO"));
        m_offsetTypes = options(json.optJSONArray("OTO"));
        m_defaultPriceCap = json.optString("PC", null);
        // A missing "OFS" yields "0", while the other two defaults are null when absent.
        m_defaultOffset = json.optString("OFS", "0");
        m_defaultOffsetType = json.optString("OFT", null);
        // The settings in use begin as the defaults; setPriceCapData later swaps in a whole new
        // object.
        m_data = new OrderUpdate(m_defaultPriceCap, m_defaultOffset, m_defaultOffsetType);
    }

    private static List<HttpTransport> options(JSONArray a) {
        List<HttpTransport> res = new ArrayList<HttpTransport>();
        // A null array gives an empty list; entries that are not JSON objects are skipped, so
        // positions in the result may not match the array's.
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) {
                // A missing "L" or "V" becomes the empty string, by optString.
                res.add(new HttpTransport(o.optString("L"), o.optString("V")));
            }
        }
        return res;
    }

    public List<HttpTransport> priceCapOptions() {
        return m_priceCaps;
    }

    public List<HttpTransport> offsetTypeOptions() {
        return m_offsetTypes;
    }

    public String defaultPriceCap() {
        return m_defaultPriceCap;
    }

    public String defaultOffset() {
        return m_defaultOffset;
    }

    public String defaultOffsetType() {
        return m_defaultOffsetType;
    }

    public OrderUpdate priceCapData() {
        return m_data;
    }

    public void setPriceCapData(OrderUpdate data) {
        m_data = data;
    }

    /** The value of a price cap label (the label itself when it is none offered). */
    public String priceCapValue(String label) {
        return valueOf(m_priceCaps, label);
    }

    /**
     * Offset types resolve like price caps: an unknown label comes back unchanged.
     */
    public String offsetTypeValue(String label) {
        return valueOf(m_offsetTypes, label);
    }

    private static String valueOf(List<HttpTransport> options, String label) {
        for (HttpTransport o : options) {
            // The first equal label wins, so a repeated label hides the later options' values.
            if (o.label().equals(label)) {
                return o.value();
            }
        }
        return label;
    }
}
