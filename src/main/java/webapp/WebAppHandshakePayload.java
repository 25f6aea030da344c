package webapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppLog;

/**
 * The handshake a web app session sends once the web app is loaded: {"T": "HS", "P": {"V": version,
 * "CN": client name or token, "ST": the saved settings, "AF": additional fields, ...}}; subclasses
 * add their own fields in fillPayload.
 */
public class WebAppHandshakePayload {
    private final String m_version;
    private final String m_clientName;

    public WebAppHandshakePayload(String version, String clientName) {
        m_version = version;
        m_clientName = clientName;
    }

    /** Adds the subclass's own fields to the payload object. */
    protected void fillPayload(JSONObject payload) throws JSONException {
    }

    /** Extra field descriptions the web app may show; null for none. */
    protected JSONArray getAdditionalFields() {
        return null;
    }

    /**
     * @param settings the web app's saved settings (JSON text or null)
     */
    public String build(String settings) {
        try {
            JSONObject payload = new JSONObject().put("V", m_version).putOpt("CN", m_clientName);
            if (settings != null && !settings.isEmpty()) {
                payload.put("ST", settings.trim().startsWith("{") ? new JSONObject(settings) : settings);
            }
            payload.putOpt("AF", getAdditionalFields());
            fillPayload(payload);
            return new JSONObject().put("T", "HS").put("P", payload).toString();
        } catch (JSONException e) {
            AppLog.logError("WebAppHandshakePayload.build: " + e);
            return null;
        }
    }

    @Override
    public String toString() {
        return build(null);
    }
}
