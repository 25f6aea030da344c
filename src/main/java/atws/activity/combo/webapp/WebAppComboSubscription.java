/*
 * Sends combo parameters to the web app and filters its replies. setComboParams stores five
 * values, getProtocol wraps them in a ComboParamsRequest, and getHandshakeInfo sends a single file
 * descriptor for "combo.html". buildSubscriptionMessage forwards only "BT" and "PR" payloads.
 * buildContractDetails adjusts the security type and symbol of contract details, and outgoing
 * messages get "V" set to "1". File lists and sent data are only logged.
 */
package atws.activity.combo.webapp;

import android.app.Activity;

import utils.AppLog;

import java.util.ArrayList;
import java.util.List;

import model.ActivityModel;
import contract.ContractInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webapp.WebAppComponentType;
import webapp.WebAppFileDescriptor;
import webapp.WebAppHandshakePayload;
import webapp.WebAppSubscriptionPayload;

import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.extras.ActivityExtras;

public class WebAppComboSubscription extends WebDrivenSubscription<WebAppComboActivity> {
    /**
     * These five fields stay null until setComboParams is called.
     */
    private String conid;
    private String symbol;
    private String underlyingSecType;
    private String exchange;
    private String secType;

    public WebAppComboSubscription(Activity activity) {
        super(BaseSubscription.forActivity(activity), ReloadPolicy.ALWAYS);
    }

    public void setComboParams(String conid, String symbol, String underlyingSecType, String exchange, String secType) {
        this.conid = conid;
        this.symbol = symbol;
        this.underlyingSecType = underlyingSecType;
        this.exchange = exchange;
        this.secType = secType;
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.COMBO;
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        return new ComboParamsRequest(conid, symbol, underlyingSecType, exchange, secType);
    }

    @Override
    protected WebAppSubscriptionPayload getHandshakeInfo() {
        List<WebAppFileDescriptor> descriptors = new ArrayList<WebAppFileDescriptor>();
        descriptors.add(createSubscriptionInfo());
        return new WebAppSubscriptionPayload("1", descriptors, null);
    }

    /**
     * Filters the messages by type:
     * - "HS" - ignored
     * - "BT" - payload is passed on
     * - "PR" - payload is passed on
     * - "IN" with an empty payload - ignored
     * everything else is logged and ignored.
     *
     * @param data JSON data with keys: P for payload and T for type.
     * @return the payload as a string, or null if the message is ignored.
     */
    @Override
    protected String buildSubscriptionMessage(JSONObject data) {
        try {
            // A message without an object under "P" or without a "T" string throws here; the
            // exception is logged and the message is dropped.
            JSONObject payload = data.getJSONObject("P");
            String type = data.getString("T");

            if (AppLog.isExtLogEnabled()) {
                AppLog.extLog(String.format("WebAppComboSubscription.preProcessReceivedData: type=%s (data=%s)", type, data));
            }

            // Only "BT" and "PR" reach the caller. For example, "IN" with an empty payload is
            // dropped silently, while "IN" with a non-empty payload falls to the else branch and
            // is logged as unexpected.
            if (AppLog.isEqual(type, "HS")) payload = null;
            else if (AppLog.isSameType(type, "BT") || AppLog.isSameType(type, "PR")) ; // no op
            else if (AppLog.isSameType(type, "IN") && payload.length() == 0) payload = null;
            else {
                AppLog.warning(String.format("WebAppComboSubscription.preProcessReceivedData: unexpected message type=\"%s\", %s", type, data));
                payload = null;
            }

            return payload != null ? payload.toString() : null;
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
            return null;
        }
    }

    @Override
    protected ActivityExtras buildContractDetails(String conidExchange, String ignoredSecType) {
        // When ActivityModel reports the conidExchange as a combo, the COMBO key is used.
        // Otherwise the secType stored from the intent is used, and the caller's security type is
        // ignored either way.
        String secType = new ActivityModel(conidExchange).isCombo() ?
                ContractInfo.COMBO.getKey() :
                this.secType;
        ActivityExtras extras = super.buildContractDetails(conidExchange, secType);
        // The symbol from the intent overrides whatever symbol the base class filled in.
        extras.getContract().setSymbol(this.symbol);
        return extras;
    }
    @Override
    protected void buildInMessage(JSONObject message, JSONObject payload) throws JSONException {
        super.buildInMessage(message, payload);
        // Put after the base build, so "V" is always "1" even if the base set it.
        message.put("V", "1");
    }

    @Override
    public void onFileList(JSONArray fileList, WebDrivenCallbacks consumer) {
        // File lists are only logged as warnings; the consumer is never called.
        AppLog.warning(String.format("WebAppComboSubscription.filesReceived: fileList=%s, consumer=%s)", fileList, consumer));
    }

    @Override
    protected void handleSentData(JSONObject data) {
        // Sent data is only logged as a warning.
        AppLog.warning(String.format("WebAppComboSubscription.replyToPrompt: data=%s)", data));
    }

    @Override
    protected String getSubscriptionName() {
        return "combo.html";
    }
}
