package atws.shared.activity.order;

import org.json.JSONException;
import org.json.JSONObject;

import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Asks for the user's price cap preset of a contract and side (request "pcp").
 */
public class PriceCapGetPresetRequest extends MessageRequest {

    public PriceCapGetPresetRequest(String conid, char side) throws JSONException {
        super("pcp");
        addStandardTags();
        add(FieldKeys.COMMAND.create("get"));
        add(FieldKeys.JSON_PAYLOAD.create(new JSONObject().put("conid", conid).put("side", String.valueOf(side)).toString()));
    }
}
