/*
 * Drives the bot web app. Fields set by IBBotFragment choose the handshake: getProtocol builds an
 * intent payload when an intent id is set and an order payload otherwise. buildSubscriptionMessage
 * turns server messages into web app actions and records the latest message id, which later
 * handshakes send as the client name and which controls FORCE_SUBSCRIBE in buildFeatures.
 * extractAction maps web app events back into server messages or opens URLs.
 */
package atws.activity.ibbot;

import android.os.Bundle;

import utils.AppLog;

import webapp.WebAppComponentType;
import webapp.WebAppFileDescriptor;
import webapp.WebAppSubscriptionPayload;
import webapp.WebAppHandshakePayload;

import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.order.OrderDataParcelFactory;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.app.UserSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IBBotSubscription extends WebDrivenSubscription {

    private OrderDataParcelFactory orderData;
    private String originId;
    private String conid;

    IBBotSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public void setConid(String conid) {
        this.conid = conid;
    }

    void setIntent(String intent, Bundle intentParameters) {
        this.intentId = intent;
        this.intentParameters = intentParameters;
    }

    void setOrderData(OrderDataParcelFactory od) {
        orderData = od;
    }

    private String intentId;
    private Bundle intentParameters;

    /**
     * Null until a "BT" or "NA" message arrives with an "MID".
     */
    private String messageId = null;

    @Override
    protected String getSubscriptionName() {
        return "index.html";
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.BOT;
    }

    /**
     * An empty or null intent id picks BotOrderSubscription; in both cases the latest message id
     * is passed as the client name.
     */
    @Override
    protected WebAppHandshakePayload getProtocol() {
        if (AppLog.isEmpty(intentId)) {
            return new BotOrderSubscription("1", messageId, originId, conid, orderData);
        } else {
            return new BotIntentSubscription("1", messageId, intentId, intentParameters);
        }
    }

    /**
     * The handshake lists exactly one file, from createSubscriptionInfo, plus the feature list.
     */
    @Override
    protected WebAppSubscriptionPayload getHandshakeInfo() {
        List<WebAppFileDescriptor> files = new ArrayList<WebAppFileDescriptor>();
        files.add(createSubscriptionInfo());
        return new WebAppSubscriptionPayload("1", files, buildFeatures());
    }

    /**
     * "HS" yields a setAttribs action and "BT" yields a message action wrapping the "CT" object;
     * "NA" and any other type yield null after their side effects. A missing key throws
     * JSONException, which is reported and also yields null.
     */
    @Override
    protected String buildSubscriptionMessage(JSONObject messageData) {
        JSONObject result = null;
        try {
            JSONObject data = messageData.getJSONObject("P");
            String m = messageData.getString("T");
            result = new JSONObject();
            if (m.equals("HS")) {
                boolean reset = false;
                boolean prepareCrypto = false;
                if (data.has("FG")) {
                    // "FG" is a decimal string of bit flags: bit 0 asks for a reset and bit 2 for
                    // crypto preparation. For example "5" (binary 101) sets both, while "4" sets
                    // only prepareCrypto.
                    int flags = Integer.parseInt(data.getString("FG"));
                    reset = (flags & 1) == 1;
                    prepareCrypto = ((flags >> 2) & 1) == 1;
                }
                if (reset) {
                    sendClearAction();
                }
                // A missing key in the reads below throws JSONException, so the whole message then
                // yields null.
                if (prepareCrypto) {
                    // the crypto parameters must be present when requested
                    data.getString("AID");
                    data.getString("AK");
                }

                // Theme, language and user params come from the base helpers, and the fixed values
                // are added on top. Animations are off when IBBotFragment saw slow setup or the
                // user disabled them.
                JSONObject dataJson = addUserParam(addLanguageParam(addThemeParam(new JSONObject())));
                dataJson.put("mic", false);
                dataJson.put("size", 16);
                dataJson.put("animationDisabled", IBBotFragment.lowPerformance() || PersistentSettings.instance.isAnimationDisabled());
                result.put("action", "setAttribs");
                result.put("data", dataJson);
            } else if (m.equals("BT")) {
                messageId = data.getString("MID");
                JSONObject dataJson = data.getJSONObject("CT");
                result.put("action", "message");
                result.put("data", dataJson);
            } else if (m.equals("NA")) {
                messageId = data.getString("MID");
                String action = data.getString("action");
                // Only "url-open" does anything here; every "NA" message returns no reply to the
                // web app.
                if ("url-open".equals(action)) {
                    openUrl(data);
                }
                result = null;
            } else {
                result = null;
            }
            if (result != null) {
                return result.toString();
            }
        } catch (JSONException e) {
            AppLog.report(e.getMessage(), true);
        }
        return null;
    }

    @Override
    public void onFileList(JSONArray data, WebDrivenCallbacks consumer) {
    }

    /**
     * Expects a "data" object in every event, even an ignored one; otherwise JSONException goes to
     * the caller. "userInput" and "action" become an "IN" message and "feedback" an "FB" message,
     * with that object as "P". "openURL" opens its "url" and returns null, as do "vrStart",
     * "vrEnd" and unknown actions.
     */
    @Override
    protected String extractAction(JSONObject data, String action) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject eventData = data.getJSONObject("data");
        if (action.equals("userInput") || action.equals("action")) {
            result.put("T", "IN");
            result.put("P", eventData);
            return result.toString();
        }
        if (action.equals("vrStart") || action.equals("vrEnd")) {
            // nothing to send for these events
        } else if (action.equals("feedback")) {
            result.put("T", "FB");
            result.put("P", eventData);
            return result.toString();
        } else if (action.equals("openURL")) {
            openUrl(eventData.getString("url"), true, null);
        }
        return null;
    }

    @Override
    protected boolean isPersistent() {
        return true;
    }

    /**
     * Sends the clear action straight to the web app; with no consumer nothing is sent.
     */
    private void sendClearAction() throws JSONException {
        JSONObject clear = new JSONObject();
        clear.put("action", "clear");
        WebDrivenCallbacks consumer = getConsumer();
        if (consumer != null) {
            consumer.sendToWebApp(clear.toString());
        }
    }

    /**
     * NEW_USER is added once, since the stored flag is reset when it is read. FORCE_SUBSCRIBE is
     * added only before any message id is known, and DEFINE and RO_RW follow the static switches.
     * BOT2_1 and SSO are always added.
     */
    private List<String> buildFeatures() {
        List<String> result = new ArrayList<String>();
        UserSettings pers = UserPersistentStorage.instance();
        if (pers != null && pers.isNewUser()) {
            pers.resetNewUser();
            result.add("NEW_USER");
        }
        if (messageId == null) {
            result.add("FORCE_SUBSCRIBE");
        }
        if (defineEnabled) {
            result.add("DEFINE");
        }
        if (readWriteEnabled) {
            result.add("RO_RW");
        }
        result.add("BOT2_1");
        result.add("SSO");
        return result;
    }

    /**
     * Static switches shared by every instance and read by buildFeatures when the handshake
     * features are built.
     */
    public static boolean defineEnabled = true;
    public static boolean readWriteEnabled = false;

    @Override
    protected void handleSentData(JSONObject data) {
    }
}
