package webapp;

import org.json.JSONObject;

import messages.FeatureUpdateMessage;

/**
 * Receives what a web app session gets from the server: each JSON message (with the channel
 * message that carried it) or the failure of the session.
 */
public interface WebAppListener {
    void onData(JSONObject data, FeatureUpdateMessage message);

    void onFailure(String message);
}
