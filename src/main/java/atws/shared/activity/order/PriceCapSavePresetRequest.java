/*
 * Builds a "pcp" message with the command "save". Its JSON payload carries the contract id, the
 * side as a one-character string and, under FLDS, the settings in the server's field form.
 */
package atws.shared.activity.order;

import org.json.JSONException;
import org.json.JSONObject;

import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * Stores price cap settings as the user's preset of a contract and side (request "pcp").
 */
public class PriceCapSavePresetRequest extends MessageRequest {

    public PriceCapSavePresetRequest(OrderUpdate details, String conid, char side) throws JSONException {
        super("pcp");
        addStandardTags();
        add(FieldKeys.COMMAND.create("save"));
        // String.valueOf turns the side char into a one-letter string. FLDS holds the object from
        // toJson, so any settings field that is null is left out.
        add(FieldKeys.JSON_PAYLOAD.create(new JSONObject().put("conid", conid).put("side", String.valueOf(side))
                .put("FLDS", toFields(details)).toString()));
    }

    public static JSONObject toFields(OrderUpdate details) throws JSONException {
        return details.toJson();
    }
}
