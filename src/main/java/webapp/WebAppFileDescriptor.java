package webapp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file a web app needs, with the version the app has cached (null: not cached, send it).
 */
public class WebAppFileDescriptor {
    private final String m_name;
    private final String m_version;

    public WebAppFileDescriptor(String name, String version) {
        m_name = name;
        m_version = version;
    }

    /** {"FN": name, "FV": version} (FV left out when not cached). */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("FN", m_name).putOpt("FV", m_version);
    }

    @Override
    public String toString() {
        return m_name + (m_version != null ? "@" + m_version : "");
    }
}
