/*
 * Builds an analytics message that carries a JSON object as its payload. Most messages first get a
 * "t" entry: the event time in seconds, relative to the given start, with one decimal place. The
 * JSON is then frozen as a string. That same string is both the payload field and the value
 * getJson returns.
 */
package app.analytics;

import utils.AppLog;
import utils.LocaleConfig;

import java.text.DecimalFormat;

import messages.BaseMessage;
import messages.fields.FieldKeys;

import app.control.TelemetryManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampedMessage extends BaseMessage {
    public static DecimalFormat timeFormat  = LocaleConfig.decimalFormat("0.0");
    
    private final String json;
    
    public String getJson() {
        return json;
    }

    public TimestampedMessage(String type, JSONObject json, Long t, long startTime) {
        super("mt");
        // Messages of type login_rest and sso_login get no "t" entry. Every other type has the
        // caller's JSONObject changed in place.
        if (!(AppLog.areEqual(type, "login_rest") || AppLog.areEqual(type, "sso_login"))) {
            try {
                // A null or zero t means the current clock time is used. The difference is
                // formatted with "0.0", so a difference of 12.34 becomes "12.3".
                double relTime = TelemetryManager.toSeconds(t == null || t == 0L ? System.currentTimeMillis() : t);
                json.put("t", timeFormat.format(relTime - startTime));
            } catch (JSONException e) {
                AppLog.logError(e);
            }
        }
        // prepare() runs before any field is added. The JSON is turned into a string only after
        // "t" is put, so the payload includes it.
        prepare();
        this.json = json.toString();
        add(FieldKeys.JSON_PAYLOAD.create(this.json));
    }
}
