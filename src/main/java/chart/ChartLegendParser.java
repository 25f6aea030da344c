package chart;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppLog;

/**
 * Reads stored scanner definitions: a JSON array of {"id", "name", "params"} objects.
 */
public final class ChartLegendParser {

    private ChartLegendParser() {
    }

    /** The definitions of the text; entries that are not objects are skipped, bad JSON gives none. */
    public static List<ChartLegend> parse(String json) {
        List<ChartLegend> result = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    result.add(new ChartLegend(o.optString("id", null), o.optString("name", null), o.optJSONObject("params")));
                }
            }
        } catch (JSONException e) {
            AppLog.logError("ChartLegendParser: " + e);
        }
        return result;
    }
}
