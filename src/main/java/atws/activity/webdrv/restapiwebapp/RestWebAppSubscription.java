/*
 * Base class for screens that show a REST web app in a web view, leaving the loading work to a
 * RestWebAppUrlLogic built by the subclass. Subscribing, attaching a consumer and detaching start
 * or reset that logic. SSO validation failures reported by the page go to the logic instead of
 * being treated as actions. The logic calls back through UrlLogicCallback to send load requests
 * and status messages to the current consumer. Handshake and subscription-message hooks of the
 * parent class are given empty or null bodies here.
 */
package atws.activity.webdrv.restapiwebapp;

import android.app.Activity;

import utils.AppLog;

import webapp.WebAppComponentType;
import webapp.WebAppHandshakePayload;
import webapp.WebAppLoadRequest;
import webapp.WebAppSubscriptionPayload;

import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;

import atws.shared.activity.base.BaseSubscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base rest webapp dialog backend class.
 */
public abstract class RestWebAppSubscription extends WebDrivenSubscription<RestWebAppActivity> implements RestWebAppUrlLogic.UrlLogicCallback {

    protected RestWebAppUrlLogic urlLogic;

    public void setUrlData(WebAppUrlData config) {
        // The old logic is reset first, which unregisters its SSO listener so it no longer reacts
        // to params meant for the new configuration.
        RestWebAppUrlLogic old = urlLogic;
        if (old != null) {
            old.reset();
        }

        urlLogic = createUrlLogic(config);
    }

    /**
     * Create object incapsulating url construction logic
     */
    abstract protected RestWebAppUrlLogic createUrlLogic(WebAppUrlData configuration);

    @Override
    public void onFileList(JSONArray files, WebDrivenCallbacks consumer) {
    }

    public RestWebAppSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected void subscribe() {
        // Any listener from an earlier subscription is removed before loading starts again.
        unregisterListener();
        if (urlLogic != null)
            urlLogic.loadWebappWhenReady();
    }

    /**
     * The page is loaded once the screen's web view is there: the screen's activity is resumed before its fragment,
     * and SSO params at hand would be delivered before it.
     */
    @Override
    protected boolean isAutoStartAllowed() {
        return isGuiReady();
    }

    @Override
    protected void onDetach() {
        if (urlLogic != null) {
            urlLogic.reset();
        }
    }

    /**
     * Set consumer to process dialog requests
     */
    @Override
    protected void setConsumer(WebDrivenCallbacks consumer) {
        super.setConsumer(consumer);

        // Attaching a consumer to a subscription that is already ready starts the load, because
        // the web view may only exist after subscribe has run.
        if (consumer != null && isReady() && urlLogic != null) {
            urlLogic.loadWebappWhenReady();
        }
    }

    @Override
    protected String extractAction(JSONObject json, String type) throws JSONException {
        if (isSsoValidationFailed(type)) { // SSO validation failure is handled by the URL logic, not as an action
            // Returning null means the message is not dispatched as an action;
            // handleSsoValidationFailed has already scheduled the renewal.
            return null;
        } else {
            return super.extractAction(json, type);
        }
    }

    /**
     * Handle SsoValidationFailed
     */
    protected boolean isSsoValidationFailed(String type) {
        // Without URL logic no message type counts as an SSO failure.
        return urlLogic == null ? false : urlLogic.handleSsoValidationFailed(type);
    }

    @Override
    public void loadWebData(WebAppLoadRequest request) {
        WebDrivenCallbacks consumer = getConsumer();
        if (consumer == null) {
            AppLog.error("RestWebAppSubscription.loadWebapp failed: no consumer found");
            return;
        }
        // Without a consumer the request is dropped and only logged, so a load issued before a
        // view attaches is lost.
        consumer.loadWebViewData(request);
    }

    @Override
    public void showMessage(int type, String text) {
        WebDrivenCallbacks consumer = getConsumer();

        Activity activity = getActivity();

        if (consumer == null || activity == null) {
            AppLog.error("RestWebAppSubscription.onSsoRequestFailed: no consumer/activity found");
            return;
        }

        // The message type and text go to the shared loading-state display of the consumer's
        // web-driven context.
        WebDrivenCallbacks.updateLoadingState(type, text, consumer.webDrivenContextProvider());
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        return null;
    }

    @Override
    protected String getSubscriptionName() {
        return null;
    }

    @Override
    protected WebAppSubscriptionPayload getHandshakeInfo() {
        return null;
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return null;
    }

    @Override
    protected void handleSentData(JSONObject json) {
        // skip
    }

    @Override
    protected String buildSubscriptionMessage(JSONObject json) {
        return null; //skip
    }

    /**
     * Empty method. Not applicable for this dialog type.
     */
    @Override
    public void sendHandshake() {
        // skip
    }

    protected void isActivityAttached() {
    }
}
