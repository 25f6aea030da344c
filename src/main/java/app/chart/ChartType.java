/*
 * Defines a fixed set of chart types as singleton constants, each with a key and a display label,
 * and looks them up by key. Every constructor call registers its instance in typesByKey, so
 * fromKey finds any type built here, ZBAR included.
 */
package app.chart;

import text.TemplateFormatter;

import utils.AppLog;

import java.util.Hashtable;

public class ChartType {

    /**
     * Declared before the constants so it already exists when their constructors register into it,
     * because static fields initialize in source order.
     */
    private static final Hashtable typesByKey = new Hashtable();
    private static ChartType[] allTypes;
    public static final ChartType LINE = new ChartType("LINE", TemplateFormatter.format(TemplateFormatter.LINE_LABEL));
    public static final ChartType BAR = new ChartType("BAR", TemplateFormatter.format(TemplateFormatter.BAR_LABEL));
    public static final ChartType CANDLE = new ChartType("CANDLE", TemplateFormatter.format(TemplateFormatter.CANDLE_LABEL));
    /**
     * Has an empty label, unlike the other three, which take theirs from TemplateFormatter.
     */
    public static final ChartType ZBAR = new ChartType("ZBAR", "");
    /**
     * values holds LINE, BAR and CANDLE, while hasKey searches allTypes (LINE, BAR, CANDLE, ZBAR). So
     * isKnownType(LINE) is true, and fromKey("LINE") returns LINE.
     */
    public static ChartType[] values;
    private final String label;
    private final String key;

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    private ChartType(String key, String label) {
        this.label = label;
        this.key = key;
        typesByKey.put(key, this);
    }

    static {
        values = new ChartType[]{
                LINE,
                BAR,
                CANDLE
        };
        allTypes = new ChartType[]{
                LINE,
                BAR,
                CANDLE,
                ZBAR
        };
    }

    public static ChartType fromKey(String key) {
        // An empty key gives null without a lookup, and an unknown key also gives null.
        return AppLog.isEmpty(key) ? null : (ChartType) typesByKey.get(key);
    }

    public static boolean isKnownType(ChartType type) {
        // A null type throws NullPointerException.
        return hasKey(type.getKey());
    }

    public static boolean hasKey(String key) {
        boolean found = false;
        // Linear scan by key; a null key matches no entry, so the result is false.
        for (ChartType t : allTypes) {
            if (t.getKey().equals(key)) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return "ChartType[" + key + "]";
    }

}
