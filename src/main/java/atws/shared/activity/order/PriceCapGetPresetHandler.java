/*
 * Sends each outcome of a preset lookup to one callback: a reply becomes a result, and an error
 * string becomes a failure.
 */
package atws.shared.activity.order;

import org.json.JSONObject;

import atws.shared.util.StringResultCallback;
import callback.JsonMessageCallback;
import messages.FeatureUpdateMessage;

/**
 * Reads the reply to a PriceCapGetPresetRequest into an OrderDetailsModel.
 */
public class PriceCapGetPresetHandler extends JsonMessageCallback {
    private final StringResultCallback<OrderDetailsModel> m_callback;

    public PriceCapGetPresetHandler(StringResultCallback<OrderDetailsModel> callback) {
        m_callback = callback;
    }

    @Override
    protected void onResponse(JSONObject data, FeatureUpdateMessage message) {
        // The whole reply object is handed to the model as it is; the model decides how its fields
        // are read.
        m_callback.onResult(new OrderDetailsModel(data));
    }

    @Override
    protected void onError(String error) {
        m_callback.onFailure(error);
    }
}
