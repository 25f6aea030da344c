/*
 * Logs the server's answer to a preset save; onError is not overridden, so errors get
 * JsonMessageCallback's own handling.
 */
package atws.shared.activity.order;

import org.json.JSONObject;

import callback.JsonMessageCallback;
import messages.FeatureUpdateMessage;
import utils.AppLog;

/**
 * The reply to a PriceCapSavePresetRequest: only logged.
 */
public class PriceCapSavePresetHandler extends JsonMessageCallback {

    @Override
    protected void onResponse(JSONObject data, FeatureUpdateMessage message) {
        AppLog.log("Price cap preset saved: " + data, true);
    }
}
