package app.orders;

import java.util.Collections;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.control.PriceFormatter;
import utils.AppLog;

/**
 * The rule message of a contract's order rules and the ids of the order fields it is about (shown
 * highlighted), with the user's preset they came with (its name, and the order it fills in).
 */
public class OrderRulesHolder {
    private String m_ruleText;
    private Set<Integer> m_highlightIds;
    private String m_presetName;
    private OrderPreset m_defaultOrderPreset;
    private boolean m_extended;

    public OrderRulesHolder(String ruleText, Set<Integer> highlightIds) {
        m_ruleText = ruleText;
        m_highlightIds = highlightIds == null ? Collections.<Integer>emptySet() : highlightIds;
    }

    public OrderRulesHolder(String ruleText, String presetName, OrderPreset defaultOrderPreset, boolean extended) {
        this(ruleText, defaultOrderPreset != null ? defaultOrderPreset.getTriggerIds() : null);
        m_presetName = presetName;
        m_defaultOrderPreset = defaultOrderPreset;
        m_extended = extended;
    }

    public String getRuleText() {
        return m_ruleText;
    }

    public String getErrorMessage() {
        return m_ruleText;
    }

    public Set<Integer> getHighlightIds() {
        return m_highlightIds;
    }

    /** The rules came with a preset of the user. */
    public boolean isPreset() {
        return m_defaultOrderPreset != null;
    }

    public String getPresetName() {
        return m_presetName;
    }

    public OrderPreset getDefaultOrderPreset() {
        return m_defaultOrderPreset;
    }

    /** The rules carry the extra rule columns (bonds). */
    public boolean isExtended() {
        return m_extended;
    }

    /** Takes what the newer rules say into the older ones (nothing when either is missing). */
    public static void merge(OrderRulesHolder target, OrderRulesHolder source) {
        if (target == null || source == null) {
            return;
        }
        if (source.m_ruleText != null) {
            target.m_ruleText = source.m_ruleText;
        }
        if (!source.m_highlightIds.isEmpty()) {
            target.m_highlightIds = source.m_highlightIds;
        }
        if (source.m_defaultOrderPreset != null) {
            target.m_defaultOrderPreset = source.m_defaultOrderPreset;
            target.m_presetName = source.m_presetName;
        }
    }

    /** Like merge, for the answer to one kind of change (e.g. the price cap). */
    public static void mergeForType(OrderAttachType type, OrderRulesHolder target, OrderRulesHolder source) {
        merge(target, source);
    }

    /** The limit price the user gave wins over the preset's. */
    public static void applyLimitPrice(OrderRulesHolder holder, Double price) {
        if (holder != null && holder.m_defaultOrderPreset != null) {
            holder.m_defaultOrderPreset.setPrice(price);
        }
    }

    /**
     * The preset JSON of an order (see PresetRules) that rules are asked for: its type, sizes,
     * prices, time in force and whether it may fill outside regular hours.
     */
    public static JSONObject create(PriceFormatter priceRule, OrderAttachType type, boolean isCashQuantity, Number size,
                                    Number unhiddenSize, Double displaySize, String orderType, Object limitPrice,
                                    Double stopPrice, Double auxPrice, Double trailingAmount, Double trailingStopPrice,
                                    String timeInForce, boolean outsideRth, String trailingUnit, Object algo,
                                    Object algoParams, Object conditions) {
        JSONObject json = new JSONObject();
        try {
            json.put("OT", orderType);
            json.putOpt("QTY", size != null ? size : unhiddenSize);
            json.putOpt("DSP", displaySize);
            json.putOpt("LP", limitPrice instanceof Double && priceRule != null ? priceRule.format((Double) limitPrice).toString() : limitPrice);
            json.putOpt("SP", stopPrice != null ? stopPrice : auxPrice);
            json.putOpt("TA", trailingAmount);
            json.putOpt("TSP", trailingStopPrice);
            json.putOpt("TU", trailingUnit);
            json.putOpt("TIF", timeInForce);
            json.put("ORTH", outsideRth);
            json.put("CQ", isCashQuantity);
        } catch (JSONException e) {
            AppLog.error("OrderRulesHolder.create " + type, e);
        }
        return json;
    }
}
