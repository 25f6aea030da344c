/*
 * Parses a JSON object whose data array holds cash account rows into a list of entries, each with
 * a label from L, the strings of the V array and an optional style. Parsing is lenient: null rows
 * are skipped, and a row that fails is logged and dropped while the other rows are kept. The
 * getters return the live lists, not copies.
 */
package orders.preview;

import utils.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashAccountList {

    private final List<CashAccountEntry> accounts = new ArrayList<>();

    public List<CashAccountEntry> getAccounts() {
        return accounts;
    }

    public static class CashAccountEntry {


        private final String name;

        private final List<String> values = new ArrayList<>();

        private final String style;

        CashAccountEntry(JSONObject json) throws JSONException {
            name = json.getString("L");

            // V is required. A missing array throws, and the whole row is dropped through the
            // caller's catch.
            JSONArray jArr = json.getJSONArray("V");
            int len = jArr.length();
            for (int j = 0; j < len; j++) {
                values.add(jArr.getString(j));
            }

            // style is optional and stays null when absent.
            style = json.has("style") ? json.getString("style") : null;
        }

        public String getName() {
            return name;
        }

        public String getStyle() {
            return style;
        }

        public List<String> getValues() {
            return values;
        }
    }


    CashAccountList(String json) {
        try {
            // An error outside a single row is logged and ends parsing with only the entries read
            // so far. This covers an unreadable data array or a row that is not an object.
            JSONArray jArr = new JSONObject(json).getJSONArray("data");
            int len = jArr.length();
            for (int i = 0; i < len; i++) {
                if (!jArr.isNull(i)) {
                    JSONObject jsonObject = jArr.getJSONObject(i);
                    try {
                        accounts.add(new CashAccountEntry(jsonObject));
                    } catch (JSONException e) {
                        AppLog.error("Could not parse Cash account OrderPreviewMessageResponse line: " + e, e);
                    }
                }
            }

        } catch (JSONException e) {
            AppLog.error("Could not parse Cash account OrderPreviewMessageResponse " + e, e);
        }
    }
}
