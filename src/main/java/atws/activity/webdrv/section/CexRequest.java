/*
 * A handshake payload that carries one CEX value: it passes the type and null to the superclass,
 * and fillPayload writes the value under the "CEX" key.
 */
package atws.activity.webdrv.section;

import webapp.WebAppHandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CexRequest extends WebAppHandshakePayload {
    private final String cex;

    public CexRequest(String type, String cex) {
        super(type, null);
        this.cex = cex;
    }

    @Override
    protected void fillPayload(JSONObject data) throws JSONException {
        data.put("CEX", cex);
    }
}
