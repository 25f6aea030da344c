/*
 * Holds a shared, mutable map from preference key to tooltip text, filled once when the class
 * loads.
 */
package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Tooltips of settings, by preference key.
 */
public class PreferenceTooltips {
    public static final Map<String, String> tooltips = new HashMap<String, String>();

    static {
        tooltips.put("TIMEZONE_SELECT", "The time zone of the times the app shows.");
        tooltips.put("COMBO_POSITIONS_ENABLED", "Shows combination positions as one row.");
    }
}
