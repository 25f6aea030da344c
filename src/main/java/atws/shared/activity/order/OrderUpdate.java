/*
 * Holds the three price cap strings of a mid-price order, unchanged after construction, and writes
 * them out as the server's JSON fields. Equality and hash code both use all three fields, so two
 * instances built from the same strings, nulls included, compare equal and hash alike.
 */
package atws.shared.activity.order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The price cap settings of a mid-price order: the price cap, the offset and the offset type.
 */
public class OrderUpdate {
    private final String m_priceCap;
    private final String m_offset;
    private final String m_offsetType;

    public OrderUpdate(String priceCap, String offset, String offsetType) {
        m_priceCap = priceCap;
        m_offset = offset;
        m_offsetType = offsetType;
    }

    public String priceCap() {
        return m_priceCap;
    }

    public String offset() {
        return m_offset;
    }

    public String offsetType() {
        return m_offsetType;
    }

    /** The settings as the server's fields: PC, OFS, OFT. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // putOpt skips null values, so a field that is not set is left out rather than written as
        // null: new OrderUpdate("1.5", null, null) gives {"PC":"1.5"}.
        o.putOpt("PC", m_priceCap);
        o.putOpt("OFS", m_offset);
        o.putOpt("OFT", m_offsetType);
        return o;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrderUpdate)) {
            return false;
        }
        OrderUpdate u = (OrderUpdate) o;
        // Objects.equals counts two nulls as equal, so fields that are not set match each other.
        return java.util.Objects.equals(m_priceCap, u.m_priceCap) && java.util.Objects.equals(m_offset, u.m_offset)
                && java.util.Objects.equals(m_offsetType, u.m_offsetType);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances get equal hashes.
        return java.util.Objects.hash(m_priceCap, m_offset, m_offsetType);
    }
}
