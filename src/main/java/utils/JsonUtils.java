/*
 * Wraps org.json reads so that a null object, an absent key or a JSON null all give null instead
 * of an exception or a default value.
 */
package utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads of JSON values: a missing or null value reads as null.
 */
public class JsonUtils {

    public static JSONArray getArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static JSONObject getObject(JSONObject json, String key) throws JSONException {
        return json == null ? null : json.optJSONObject(key);
    }

    public static String getString(JSONObject json, String key) throws JSONException {
        // has and isNull are checked first because optString would otherwise give back text where
        // the caller expects null.
        return json == null || !json.has(key) || json.isNull(key) ? null : json.optString(key);
    }

    /**
     * A stored number is cut to a long, so 3.9 gives 3; other values are trimmed and parsed, so "
     * 42" gives 42 and "4.2" gives null.
     */
    public static Long getLong(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        Object v = json.opt(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return Long.valueOf(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
