/*
 * Builds a handshake payload that tells the bot web app to run an intent: fillPayload nests the
 * intent name and its Bundle parameters as
 * {"BOT":{"COMMAND":{"INTENT":...,"INTENT_PARAMETERS":{...}}}}.
 */
package atws.activity.ibbot;

import android.os.Bundle;

import webapp.WebAppHandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

public class BotIntentSubscription extends WebAppHandshakePayload {

    private final String intent;
    private final Bundle intentParameters;

    BotIntentSubscription(String appVersion, String clientName, String intent, Bundle intentParameters) {
        super(appVersion, clientName);
        this.intent = intent;
        this.intentParameters = intentParameters;
    }

    @Override
    protected void fillPayload(JSONObject destination) throws JSONException {
        JSONObject bot = new JSONObject();
        bot.put("COMMAND", buildCommandObject());
        destination.put("BOT", bot);
    }

    private JSONObject buildCommandObject() throws JSONException {
        JSONObject command = new JSONObject();
        command.put("INTENT", intent);
        command.put("INTENT_PARAMETERS", buildParametersObject());
        return command;
    }

    /**
     * A null Bundle gives an empty object. Each value is read with getString, so a value that is
     * not a String comes back null, and JSONObject.put then leaves that key out.
     */
    private JSONObject buildParametersObject() throws JSONException {
        JSONObject parameters = new JSONObject();
        if (intentParameters != null) {
            for (String key : intentParameters.keySet()) {
                parameters.put(key, intentParameters.getString(key));
            }
        }
        return parameters;
    }
}
