package webapp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppLog;

/**
 * The payload that subscribes a web app session: {"T": "SUB", "P": {"V": version, "FL": [files],
 * "FT": [features]}}. The server answers with a "DL" message listing the files to load.
 */
public class WebAppSubscriptionPayload {
    private final String m_version;
    private final List<WebAppFileDescriptor> m_files;
    private final List<String> m_features;

    public WebAppSubscriptionPayload(String version, List<WebAppFileDescriptor> files, List<String> features) {
        m_version = version;
        m_files = files;
        m_features = features;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject payload = new JSONObject().put("V", m_version);
        JSONArray files = new JSONArray();
        if (m_files != null) {
            for (WebAppFileDescriptor file : m_files) {
                files.put(file.toJson());
            }
        }
        payload.put("FL", files);
        if (m_features != null) {
            payload.put("FT", new JSONArray(m_features));
        }
        return new JSONObject().put("T", "SUB").put("P", payload);
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            AppLog.logError("WebAppSubscriptionPayload: " + e);
            return "{}";
        }
    }
}
