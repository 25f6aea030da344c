/*
 * Builds the handshake payload that asks the web app for combo parameters. The constructor stores
 * five contract values, and fillPayload writes them as keys of a nested "CMB" object inside the
 * target JSON. The exchange key is added only when an exchange is given.
 */
package atws.activity.combo.webapp;

import utils.AppLog;

import webapp.WebAppHandshakePayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload to request Combo params
 */
public class ComboParamsRequest extends WebAppHandshakePayload {
    private final String underlyingConid;
    private final String symbol;
    private final String underlyingSecType;
    private final String exchange;
    private final String secType;

    public ComboParamsRequest(String underlyingConid, String symbol, String underlyingSecType, String exchange, String secType) {
        super("1", null);
        this.underlyingConid = underlyingConid;
        this.symbol = symbol;
        this.underlyingSecType = underlyingSecType;
        this.exchange = exchange;
        this.secType = secType;
    }

    @Override
    protected void fillPayload(JSONObject target) throws JSONException {
        JSONObject cmb = new JSONObject();
        // The nested object is attached before it is filled; org.json stores the reference, so the
        // later puts still end up in the target.
        target.put("CMB", cmb);
        cmb.put("UCO", underlyingConid);
        cmb.put("UST", underlyingSecType);
        cmb.put("SMB", symbol);
        // A null or empty exchange leaves "UEX" out entirely rather than sending an empty value.
        if (AppLog.isNotEmpty(exchange)) {
            cmb.put("UEX", exchange);
        }

        cmb.put("STY", secType);

    }
}
