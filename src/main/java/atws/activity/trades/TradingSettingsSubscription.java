/*
 * Drives the trading settings web app (tradingsettings.html) through WebDrivenSubscription. The
 * handshake carries m_conidExchange in a CexRequest, and the subscription payload lists the single
 * file from createSubscriptionInfo. Messages from the app are routed by their "T" field. Data the
 * page sends is wrapped as a user_msg_input action and passed to processWebAppMessage. Both
 * setters take effect only if they run before the handshake and the HS reply read their fields.
 */
package atws.activity.trades;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import atws.activity.webdrv.CexRequest;
import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;
import utils.AppLog;
import webapp.WebAppComponentType;
import webapp.WebAppFileDescriptor;
import webapp.WebAppHandshakePayload;
import webapp.WebAppSubscriptionPayload;

/**
 * Data side of the trading settings web app: the contract (or none for the general settings) and
 * whether the options preset is asked for.
 */
public class TradingSettingsSubscription extends WebDrivenSubscription<TradingSettingsActivity> {
    private String m_conidExchange;
    /**
     * Sent as the "oppisim" attribute in the reply to HS.
     */
    private boolean m_oppisim;

    public TradingSettingsSubscription(SubscriptionKey key) {
        super(key);
    }

    public void setConidExchange(String conidExchange) {
        m_conidExchange = conidExchange;
    }

    public void setOppisim(boolean oppisim) {
        m_oppisim = oppisim;
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.TRADING_SETTINGS;
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        return new CexRequest("1", null, m_conidExchange);
    }

    @Override
    protected WebAppSubscriptionPayload getHandshakeInfo() {
        ArrayList<WebAppFileDescriptor> files = new ArrayList<>();
        files.add(createSubscriptionInfo());
        return new WebAppSubscriptionPayload("1", files, null);
    }

    @Override
    protected String getSubscriptionName() {
        return "tradingsettings.html";
    }

    /**
     * HS is answered with the theme and language; BT is echoed; PR prompts show an alert.
     */
    @Override
    protected String buildSubscriptionMessage(JSONObject outer) {
        try {
            // getString throws when "T" is missing; the catch below logs it, and null is returned.
            String type = outer.getString("T");
            JSONObject payload = outer.optJSONObject("P");
            if ("HS".equals(type)) {
                JSONObject msg = new JSONObject();
                msg.put("action", "setAttribs");
                // The data object gets the theme and language params, then "oppisim", giving for
                // example {"action":"setAttribs","data":{…,"oppisim":true}}.
                msg.put("data", addLanguageParam(addThemeParam(new JSONObject())).put("oppisim", m_oppisim));
                return msg.toString();
            }
            if ("BT".equals(type) && payload != null) {
                return payload.toString();
            }
            // optString gives "" when "action" is absent, so no alert is shown; handleAlert may
            // receive null when "data" is not an object.
            if ("PR".equals(type) && payload != null && "prompt".equals(payload.optString("action"))) {
                handleAlert(payload.optJSONObject("data"));
            }
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
        // Null comes back for any other type, for a BT or PR without a payload, for a PR that is
        // not a prompt, and after a parse error.
        return null;
    }

    @Override
    protected void handleSentData(JSONObject payload) {
        try {
            JSONObject msg = new JSONObject();
            // The page's payload goes under "data" unchanged.
            msg.put("action", "user_msg_input");
            msg.put("data", payload);
            processWebAppMessage(msg.toString());
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
    }

    @Override
    public void onFileList(JSONArray files, WebDrivenCallbacks wdc) {
    }
}
