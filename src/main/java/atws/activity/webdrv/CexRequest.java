/*
 * Handshake payload that carries an optional CEX value: fillPayload adds it under the "CEX" key
 * and leaves the message unchanged when the value is null.
 */
package atws.activity.webdrv;

import org.json.JSONException;
import org.json.JSONObject;

import webapp.WebAppHandshakePayload;

public class CexRequest extends WebAppHandshakePayload {

    private final String cex;

    public CexRequest(String request, String token, String cex) {
        super(request, token);
        this.cex = cex;
    }

    @Override
    protected void fillPayload(JSONObject message) throws JSONException {
        if (cex != null) {
            message.put("CEX", cex);
        }
    }
}
