package params;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Settings the user changed, sent to the server by key ("fxp" FX precision, "pfxo" precise FX
 * orders, "c" combo positions, "ipv" position values in base currency "b"/"c"). The server echoes
 * the values it accepted; those are kept in PersistentSettings under the keys of SETTING_KEYS.
 */
public class RequestParams {
    /** Message type of a settings request; its JSON_PAYLOAD is the params as a JSON object. */
    public static final String TYPE = "st";

    /** The PersistentSettings key each server setting is kept under. */
    public static final Map<String, String> SETTING_KEYS = new LinkedHashMap<>();

    static {
        SETTING_KEYS.put("fxp", "FX_PRECISION");
        SETTING_KEYS.put("pfxo", "FX_PRECISE_ORDERS");
        SETTING_KEYS.put("c", "COMBO_POSITIONS");
        SETTING_KEYS.put("ipv", "POSITION_VALUE_IN_BASE");
    }

    /** Test hook: while set, predefined messages are not looked up (PredefinedMessages.find gives null). */
    public static boolean skipLookup;

    private final Map<String, Object> m_params = new LinkedHashMap<>();

    public RequestParams put(String key, Object value) {
        m_params.put(key, value);
        return this;
    }

    public MessageRequest toMessage() {
        MessageRequest request = new MessageRequest(TYPE);
        request.addStandardTags();
        request.add(FieldKeys.JSON_PAYLOAD.create(new JSONObject(m_params).toString()));
        return request;
    }

    /** The params a reply's JSON_PAYLOAD holds (empty when it has none). */
    public static Map<String, Object> parse(String json) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (json != null && !json.isEmpty()) {
            try {
                JSONObject o = new JSONObject(json);
                for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String key = it.next();
                    result.put(key, o.get(key));
                }
            } catch (JSONException e) {
                // not a params object
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return m_params.toString();
    }
}
