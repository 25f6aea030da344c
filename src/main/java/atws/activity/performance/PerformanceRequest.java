/*
 * Handshake payload for the performance web app: a CexRequest built with "1" and the request id,
 * which also adds {"PRF":{"QTY":quantity}} when quantity is not zero.
 */
package atws.activity.performance;

import org.json.JSONException;
import org.json.JSONObject;

import atws.activity.webdrv.section.CexRequest;

public class PerformanceRequest  extends CexRequest {
    private final int quantity;

    public PerformanceRequest(String reqId, int q) {
        super("1", reqId);
        this.quantity = q;
    }

    @Override
    protected void fillPayload(JSONObject request) throws JSONException {
        super.fillPayload(request);
        if(quantity != 0) {
            JSONObject data = new JSONObject();
            data.put("QTY", quantity);
            request.put("PRF", data);
        }
    }

}
