package app.orders;

import org.json.JSONException;
import org.json.JSONObject;

import app.control.PriceFormatter;
import orders.OrderType;
import utils.AppLog;

/**
 * The user's order preset for a contract, as the order rules carry it (JSON): the order type
 * ("OT"), quantity ("QTY"), time in force ("TIF"), outside regular hours ("ORTH"), limit and stop
 * prices ("LP", "SP"), whether exit prices are offsets ("OFS"), and the attached profit taker and
 * stop loss ("PTOD", "SLOD", see OrderPreset).
 */
public class PresetRules {
    private final JSONObject m_json;
    private final OrderPreset m_preset;
    private final KindHolder m_kind;

    /** The time in force of the preset. */
    public static class KindHolder {
        private final String m_label;

        KindHolder(String label) {
            m_label = label;
        }

        public String getLabelHolder() {
            return m_label;
        }
    }

    public PresetRules(JSONObject json, PriceFormatter priceRule) throws JSONException {
        m_json = json;
        m_preset = OrderPreset.create(OrderType.fromCode(json.optString("OT", OrderType.LIMIT.getCode())), json, priceRule);
        m_kind = new KindHolder(json.optString("TIF", text.Labels.defaultLabel()));
    }

    private Double number(String key) {
        return m_json.has(key) ? AppLog.parseDouble(m_json.optString(key)) : null;
    }

    /** The limit price. */
    public Double getLowPrice() {
        return number("LP");
    }

    /** The stop (trigger) price. */
    public Double getHighPrice() {
        return number("SP");
    }

    public boolean isUsesOffset() {
        return m_json.optBoolean("OFS", false);
    }

    /** The quantity. */
    public Double getOffsetPrice() {
        return number("QTY");
    }

    public KindHolder getKindHolder() {
        return m_kind;
    }

    /** Outside regular trading hours. */
    public Boolean isFlagged() {
        return m_json.has("ORTH") ? m_json.optBoolean("ORTH") : null;
    }

    public OrderPreset getPreset() {
        return m_preset;
    }

    public String getSymbolText() {
        return m_json.optString("SYM", null);
    }
}
