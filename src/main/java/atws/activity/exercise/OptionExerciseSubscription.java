/*
 * Web-driven subscription for the option exercise page. It opens with a CexRequest for the conid
 * and exchange set, or for all options when none is set. Server messages are turned into what the
 * page receives: a handshake gets theme and language attributes, a body is passed through
 * unchanged, and a prompt becomes an alert. The alert's answer comes back through handleSentData,
 * wrapped as user input.
 */
package atws.activity.exercise;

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
 * Data side of the option exercise web app (optionexercise.html): the option to exercise or let lapse, or none
 * for all the account's options.
 */
public class OptionExerciseSubscription extends WebDrivenSubscription<OptionExerciseActivity> {
    /**
     * Read only when getProtocol builds the request, so a later change is not sent; null stands
     * for all options.
     */
    private String m_conidExchange;

    public OptionExerciseSubscription(SubscriptionKey key) {
        super(key);
    }

    public void setConidExchange(String conidExchange) {
        m_conidExchange = conidExchange;
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.OPTION_EXERCISE;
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
        return "optionexercise.html";
    }

    /**
     * HS is answered with the theme and language; BT goes to the page as it is; a PR prompt shows an alert, whose
     * answer goes back to the server (handleSentData).
     */
    @Override
    protected String buildSubscriptionMessage(JSONObject outer) {
        try {
            String type = outer.getString("T");
            JSONObject payload = outer.optJSONObject("P");
            if ("HS".equals(type)) {
                // The setAttribs data is an empty object with the theme, then the language, added
                // to it.
                return new JSONObject().put("action", "setAttribs").put("data", addLanguageParam(addThemeParam(new JSONObject()))).toString();
            }
            if ("BT".equals(type) && payload != null) {
                return payload.toString();
            }
            // A prompt returns null after starting the alert, so nothing goes to the page for it.
            // Any other type, or a message without a P object, also returns null.
            if ("PR".equals(type) && payload != null && "prompt".equals(payload.optString("action"))) {
                handleAlert(payload.optJSONObject("data"));
            }
        } catch (JSONException e) {
            // A message without T fails in getString and ends here, where it is only logged.
            AppLog.log(e.getMessage(), true);
        }
        return null;
    }

    @Override
    protected void handleSentData(JSONObject payload) {
        try {
            // Wraps the answer as {"action":"user_input","data":payload} and feeds it back through
            // processWebAppMessage.
            processWebAppMessage(new JSONObject().put("action", "user_input").put("data", payload).toString());
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
    }

    @Override
    public void onFileList(JSONArray files, WebDrivenCallbacks wdc) {
    }
}
