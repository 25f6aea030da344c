package json;

import org.json.JSONException;
import org.json.JSONObject;

import messages.FeatureUpdateMessage;

/**
 * The answer to a request whose reply is JSON: onJson with the parsed object, or onError with the reason.
 */
public abstract class JsonCallback {

    public abstract void onJson(JSONObject json, FeatureUpdateMessage sourceMessage);

    public abstract void onError(String error);

    /** Parses the reply text and calls onJson, or onError when it is not a JSON object. */
    public void deliver(String jsonText, FeatureUpdateMessage sourceMessage) {
        JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (JSONException | NullPointerException e) {
            onError("invalid JSON reply: " + e.getMessage());
            return;
        }
        onJson(json, sourceMessage);
    }
}
