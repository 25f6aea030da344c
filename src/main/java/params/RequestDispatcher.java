/*
 * Wraps the caller's callback so that a successful reply is first parsed and stored, then
 * delivered, while an error goes straight to the callback's fail. store maps each accepted server
 * key through RequestParams.SETTING_KEYS and writes a boolean.
 */
package params;

import java.util.Map;

import app.control.Control;
import atws.shared.persistent.PersistentSettings;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;
import utils.AppLog;

/**
 * Sends settings changes to the server. The accepted values of the reply are stored in
 * PersistentSettings before the callback (e.g. a ConfigTask) hears of the reply.
 */
public final class RequestDispatcher {

    private RequestDispatcher() {
    }

    public static String send(final RequestParams params, final ResponseCallback callback) {
        AppLog.log("RequestDispatcher.send " + params, true);
        return Control.getInstance().sendMessage(params.toMessage(), new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                // Storing comes before delivering, so the callback already reads the updated
                // settings.
                store(RequestParams.parse(FieldKeys.JSON_PAYLOAD.get(message)));
                callback.deliver(message);
            }

            @Override
            protected void onError(String error) {
                callback.fail(error);
            }
        });
    }

    static void store(Map<String, Object> accepted) {
        PersistentSettings settings = PersistentSettings.instance;
        // With no settings instance the accepted values are dropped, but the reply still reaches
        // the callback.
        if (settings == null) {
            return;
        }
        for (Map.Entry<String, Object> e : accepted.entrySet()) {
            String key = RequestParams.SETTING_KEYS.get(e.getKey());
            if (key != null) {
                Object v = e.getValue();
                // A Boolean is kept; "b" or any value whose text is "true" gives true; anything
                // else gives false. For example, "ipv":"b" stores true under
                // POSITION_VALUE_IN_BASE, and "ipv":"c" stores false.
                settings.putBoolean(key, v instanceof Boolean ? (Boolean) v : "b".equals(v) || "true".equals(String.valueOf(v)));
            }
        }
    }
}
