/*
 * Parses an order preset from JSON, or builds one from configuration defaults, into a root order
 * with optional profit-taker and stop-loss legs. The constructor reads each field through
 * readNumber or readText under a PresetType whose code is the JSON key. When a value is flagged
 * invalid, the type's id for the current leg goes into triggerIds. Legs are parsed only for the
 * root, and setProfitTaker and setStopLoss copy each leg's ids into the root's set, so the root
 * holds the ids found in all three. fromPosition fills every field from an OrderConfig and reads
 * no JSON.
 */
package app.orders;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.control.OffsetValue;
import app.control.PriceFormatter;
import orders.OrderType;
import utils.AppLog;

public class OrderPreset {
    /**
     * Arguments are the JSON code, the id used on the root, then the ids used on a profit-taker
     * and on a stop-loss leg; types built with one id give null for both legs. E.g. an invalid LP
     * value records 1 on the root, 9 on a profit taker and 12 on a stop loss.
     */
    protected static final PresetType LIMIT_PRICE = new PresetType("LP", Integer.valueOf(1), Integer.valueOf(9), Integer.valueOf(12));
    protected static final PresetType PERCENT_CHANGE = new PresetType("PC", Integer.valueOf(19));
    protected static final PresetType RATE_ADJUSTMENT = new PresetType("ROA", Integer.valueOf(6));
    protected static final PresetType STOP_PRICE = new PresetType("SP", Integer.valueOf(5), null, Integer.valueOf(10));
    protected static final PresetType TRAILING_AMOUNT = new PresetType("TA", Integer.valueOf(4));
    protected static final PresetType TRAILING_RATIO = new PresetType("TT", Integer.valueOf(18));
    protected static final PresetType TRAILING_UNITS = new PresetType("TU", Integer.valueOf(17));
    private OrderType orderType;
    private boolean orthogonal;
    private Double price;
    private Double trigger;
    private Double offset;
    private Double ratio;
    private String unit;
    private Double level;
    private Double ratioLevel;
    private OrderPreset profitTaker;
    private OrderPreset stopLoss;
    /**
     * Insertion-ordered and returned as is by getTriggerIds, so callers share this set; a leg id
     * that idFor gives as null is stored as one null entry.
     */
    private Set<Integer> triggerIds = new LinkedHashSet<>();
    /**
     * Null for a root preset and the leg kind for a leg; it selects which PresetType id
     * addTriggerId records.
     */
    private ExitLeg kind;
    /**
     * When set, numbers are resolved through lookupOffset instead of being parsed as plain
     * doubles.
     */
    private PriceFormatter quoteSource;

    public enum ExitLeg {
        PROFIT_TAKER,
        STOP_LOSS
    }

    /**
     * Links a JSON code to its trigger ids; the inherited id is the root id and the label stays
     * null.
     */
    static final class PresetType extends IndexedLabel {
        private final String code;
        private final Integer profitTakerId;
        private final Integer stopLossId;

        String getCode() {
            return this.code;
        }

        PresetType(String code, Integer rootId) {
            this(code, rootId, null, null);
        }

        PresetType(String code, Integer rootId, Integer profitTakerId, Integer stopLossId) {
            // rootId is unboxed here, so it must not be null.
            super(rootId.intValue(), null);
            this.code = code;
            this.profitTakerId = profitTakerId;
            this.stopLossId = stopLossId;
        }

        /**
         * E.g. STOP_PRICE gives 5 for no kind, null for PROFIT_TAKER and 10 for STOP_LOSS.
         */
        Integer idFor(ExitLeg kind) {
            if (kind == null) {
                return Integer.valueOf(getId());
            }
            switch (kind) {
                case PROFIT_TAKER:
                    return this.profitTakerId;
                case STOP_LOSS:
                    return this.stopLossId;
                default:
                    return Integer.valueOf(getId());
            }
        }
    }

    public OrderPreset() {
    }

    private OrderPreset(OrderType orderType, JSONObject json, ExitLeg legHint, PriceFormatter quoteSource) throws JSONException {
        // quoteSource and kind are set before any field is read, because readNumber and
        // addTriggerId depend on them.
        this.quoteSource = quoteSource;
        this.orderType = orderType;
        this.kind = legHint;

        this.orthogonal = json.optBoolean("ORTH", false);
        this.price = readNumber(json, LIMIT_PRICE);
        this.trigger = readNumber(json, PERCENT_CHANGE);
        this.offset = readNumber(json, STOP_PRICE);
        this.ratio = readNumber(json, TRAILING_AMOUNT);
        this.unit = readText(json, TRAILING_UNITS);
        this.level = readNumber(json, RATE_ADJUSTMENT);
        this.ratioLevel = readNumber(json, TRAILING_RATIO);
        // Only the root, which has no leg hint, looks for PTOD and SLOD objects, so a leg never
        // gets legs of its own.
        if (legHint == null) {
            JSONObject profit = json.optJSONObject("PTOD");
            if (profit != null) {
                setProfitTaker(parseLeg(profit, ExitLeg.PROFIT_TAKER, this.quoteSource));
            }
            JSONObject stop = json.optJSONObject("SLOD");
            if (stop != null) {
                setStopLoss(parseLeg(stop, ExitLeg.STOP_LOSS, this.quoteSource));
            }
        }
    }

    public OrderType getOrderType() {
        return this.orderType;
    }

    public boolean isOrthogonal() {
        return this.orthogonal;
    }

    public Double getPrice() {
        return this.price;
    }

    public Double getTrigger() {
        return this.trigger;
    }

    public Double getOffset() {
        return this.offset;
    }

    public Double getRatio() {
        return this.ratio;
    }

    public String getUnit() {
        return this.unit;
    }

    public Double getLevel() {
        return this.level;
    }

    public Double getRatioLevel() {
        return this.ratioLevel;
    }

    public OrderPreset getProfitTaker() {
        return this.profitTaker;
    }

    public OrderPreset getStopLoss() {
        return this.stopLoss;
    }

    public Set<Integer> getTriggerIds() {
        return this.triggerIds;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public void setOrthogonal(boolean orthogonal) {
        this.orthogonal = orthogonal;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setTrigger(Double trigger) {
        this.trigger = trigger;
    }

    public void setOffset(Double offset) {
        this.offset = offset;
    }

    public void setRatio(Double ratio) {
        this.ratio = ratio;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setLevel(Double level) {
        this.level = level;
    }

    public void setRatioLevel(Double ratioLevel) {
        this.ratioLevel = ratioLevel;
    }

    public void setProfitTaker(OrderPreset profitTaker) {
        // mergeIds runs before the assignment and adds the leg's trigger ids to this preset; a
        // null leg clears the field and adds nothing.
        this.profitTaker = mergeIds(profitTaker);
    }

    public void setStopLoss(OrderPreset stopLoss) {
        this.stopLoss = mergeIds(stopLoss);
    }

    /**
     * The text is returned even when it is flagged invalid; the flag only records the id.
     */
    private String readText(JSONObject json, PresetType type) {
        String value = json.optString(type.getCode());
        if (isInvalid(value)) {
            addTriggerId(type);
        }
        return value;
    }

    /**
     * Invalid and empty markers both give NO_VALUE, and invalid also records the id. Other text
     * becomes a double, through the quote source's OffsetValue when a source is set (null if the
     * lookup finds none), else by parseDouble; text that throws NumberFormatException gives null.
     */
    private Double readNumber(JSONObject json, PresetType type) {
        String text = json.optString(type.getCode());
        if (isInvalid(text)) {
            addTriggerId(type);
            return PriceFormatter.NO_VALUE;
        } else if (isEmpty(text)) {
            return PriceFormatter.NO_VALUE;
        } else {
            try {
                if (this.quoteSource != null) {
                    OffsetValue formatted = this.quoteSource.lookupOffset(text);
                    return formatted != null ? formatted.getValue() : null;
                } else {
                    return Double.valueOf(Double.parseDouble(text));
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    private void addTriggerId(PresetType type) {
        this.triggerIds.add(type.idFor(this.kind));
    }

    /**
     * Entry point for a root preset; a null order type or null JSON logs an error and yields null.
     */
    public static OrderPreset create(OrderType orderType, JSONObject json, PriceFormatter quoteTable) throws JSONException {
        return createWithKind(orderType, json, null, quoteTable);
    }

    private static OrderPreset createWithKind(OrderType orderType, JSONObject json, ExitLeg legHint, PriceFormatter quoteTable) throws JSONException {
        if (orderType != null && json != null) {
            return new OrderPreset(orderType, json, legHint, quoteTable);
        }
        AppLog.logError("Could not create OrderPreset. orderType or json are null.");
        return null;
    }

    /**
     * Only the first key the iterator yields is read, as an order type code, and an empty object
     * gives no leg. A code resolving to NONE yields an empty preset of type NONE and, when the
     * code is flagged invalid, records 11 for a stop-loss leg or Integer.MAX_VALUE otherwise,
     * directly on this preset. Any other code parses the object under that key as the leg;
     * getJSONObject throws JSONException when that value is not an object.
     */
    private OrderPreset parseLeg(JSONObject json, ExitLeg legHint, PriceFormatter quoteTable) throws JSONException {
        Iterator<String> keys = json.keys();
        if (!keys.hasNext()) {
            return null;
        }
        String code = keys.next();
        OrderType typeResolved = OrderType.fromCode(code);
        if (OrderType.NONE.equals(typeResolved)) {
            OrderPreset preset = new OrderPreset();
            preset.setOrderType(OrderType.NONE);
            if (isInvalid(code)) {
                if (AppLog.isSame(ExitLeg.STOP_LOSS, legHint)) {
                    this.triggerIds.add(Integer.valueOf(11));
                } else {
                    this.triggerIds.add(Integer.valueOf(Integer.MAX_VALUE));
                }
            }
            return preset;
        }
        return createWithKind(typeResolved, json.getJSONObject(code), legHint, quoteTable);
    }

    private OrderPreset mergeIds(OrderPreset child) {
        if (child != null) {
            this.triggerIds.addAll(child.getTriggerIds());
        }
        return child;
    }

    /**
     * No JSON is read, so triggerIds and both legs stay empty. Without a default limit price 0.0
     * is used, and that same price feeds the OffsetValue helpers for the stop price and the
     * trailing ratio. Level is 0.01 when findFor finds TICK_TYPE in the config's order types, else
     * 0.0.
     */
    public static OrderPreset fromPosition(OrderConfig config, char position) {
        OrderPreset preset = new OrderPreset();
        Double defaultPrice = config.getDefaultLimitPrice();
        double price = defaultPrice != null ? defaultPrice.doubleValue() : 0.0d;
        Double offset = config.getDefaultStopPrice();

        preset.setPrice(Double.valueOf(price));
        preset.setTrigger(PriceFormatter.NO_VALUE);
        preset.setOrderType(OrderType.DEFAULT);
        preset.setOrthogonal(Boolean.FALSE.booleanValue());
        preset.setLevel(Double.valueOf(config.getOrderTypes(true).findFor(OrderType.TICK_TYPE) != null ? 0.01d : 0.0d));
        preset.setOffset(Double.valueOf(offset != null ? offset.doubleValue() : OffsetValue.defaultStopPrice(position, price)));
        preset.setRatio(Double.valueOf(1.0d));
        preset.setUnit("amt");
        preset.setRatioLevel(Double.valueOf(OffsetValue.defaultTrailingRatio(position, price)));
        return preset;
    }

    /**
     * Used for field values and for leg codes alike; readNumber checks it before isEmpty, so text
     * flagged by both markers counts as invalid.
     */
    protected static boolean isInvalid(String errorText) {
        return AppLog.contains("invalid", errorText);
    }

    protected static boolean isEmpty(String errorText) {
        return AppLog.contains("empty", errorText);
    }
}
