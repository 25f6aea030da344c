package AlvoVik;

import org.json.JSONObject;

/**
 * An issue the check scan found: the field it concerns (for example "amount") and its message.
 */
public class CheckScanError {
    public final String field;
    public final String message;

    CheckScanError(String field, String message) {
        this.field = field;
        this.message = message;
    }

    static CheckScanError fromJson(JSONObject json) {
        return new CheckScanError(json.optString("field", null), json.optString("message", null));
    }

    @Override
    public String toString() {
        return field + ": " + message;
    }
}
