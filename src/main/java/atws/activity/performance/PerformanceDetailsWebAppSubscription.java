/*
 * Web-app section serving performance.html as the PERF component under the PERFORMANCE id. It
 * keeps the quantity that the handshake carries in a PerformanceRequest. From the handshake until
 * detach, setQuantity also sends each change to the running web app as a user_input message.
 * isAllowed gates the section on WebView being present, the feature flag and a valid conid.
 */
package atws.activity.performance;

import utils.AppLog;

import webapp.WebAppComponentType;
import webapp.WebAppHandshakePayload;

import app.control.AllowedFeatures;
import app.control.MarketDataUtils;

import atws.activity.webdrv.section.GuiSectionWebApp;
import atws.shared.persistent.PersistentAccess;
import atws.shared.ui.component.TwsWebView;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class PerformanceDetailsWebAppSubscription extends GuiSectionWebApp {

    private boolean active;
    /**
     * The quantity starts at 1 until a caller stores another value.
     */
    private int quantity = 1;

    public PerformanceDetailsWebAppSubscription() {
        super(PersistentAccess.PERFORMANCE.id());
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.PERF;
    }

    @Override
    public void sendHandshake() {
        super.sendHandshake();
        // Set only after the handshake has gone out, so no quantity message runs ahead of it.
        active = true;
    }

    @Override
    protected void onDetach() {
        super.onDetach();
        active = false;
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        return new PerformanceRequest(getTitle(), quantity);
    }

    /**
     * The ticket's quantity, stored at once (its send waits out a debounce): a handshake going out
     * meanwhile carries it.
     */
    public void storeQuantity(int q) {
        quantity = q;
    }

    /**
     * For q = 5 the message is
     * {"action":"user_input","data":{"user_action":"quantity_change","context":{"quantity":5}}}.
     * While inactive, the value is only kept for the next handshake.
     */
    @SneakyThrows
    public void setQuantity(int q) {
        quantity = q;
        if(this.active) {
            JSONObject message = new JSONObject();

            JSONObject action = new JSONObject();
            JSONObject context = new JSONObject();
            context.put("quantity", q);

            message.put("action", "user_input");

            action.put("user_action", "quantity_change");
            action.put("context", context);

            message.put("data", action);

            processWebAppMessage(message.toString());
        }
    }

    public static boolean isAllowed(String conid) {
        // Do not allow this data feed if WebView is not present
        if (!TwsWebView.isWebViewAvailable()) {
            // The WebView check comes first, so a device without WebView logs this error whatever
            // the flag or conid.
            AppLog.err("PerformanceDetailsWebAppSubscription.isAllowed: is restricted since WebView is missing on device, see \"TwsWebView.cookieManagerInit()\"");
            return false;
        }

        return AllowedFeatures.isPerformanceDetailsEnabled() && MarketDataUtils.isValidConid(conid);
    }

    @Override
    protected String getSubscriptionName() {
        return "performance.html";
    }
}
