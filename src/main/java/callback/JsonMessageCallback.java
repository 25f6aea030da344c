package callback;

import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;
import utils.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply callback for requests whose reply carries a JSON object (field JSON_PAYLOAD). A reply
 * without one gives an empty object; a malformed one goes to onError.
 */
public abstract class JsonMessageCallback extends ResponseCallback {

    protected abstract void onResponse(JSONObject data, FeatureUpdateMessage message);

    @Override
    protected final void onResponse(FeatureUpdateMessage message) {
        String json = FieldKeys.JSON_PAYLOAD.get(message);
        JSONObject data;
        try {
            data = AppLog.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            onError("malformed reply: " + e.getMessage());
            return;
        }
        onResponse(data, message);
    }
}
