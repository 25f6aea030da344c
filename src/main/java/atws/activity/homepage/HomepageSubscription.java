/*
 * Connects the homepage web app to the native side. subscribe picks the web app's URL data, starts
 * a RestWebAppUrlLogic, registers a WebAppComponentType request with Control and hooks feature
 * flags into load-time telemetry. Messages from the server pass through buildSubscriptionMessage,
 * which forwards only whitelisted actions, and messages from the web app pass through
 * extractAction. The configureSent flag links the configure view to the account chooser and is
 * replayed after privacy-mode changes. The inner HomepageTelemetry records load milestones and,
 * once both the mounted time and a threshold from feature flags are known, sends one heartbeat
 * whose round trip is logged with the signal and URL.
 */
package atws.activity.homepage;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import app.control.Control;
import net.HeartbeatMessage;

import utils.AppLog;
import core.ClientSession;
import utils.FeatureFlags;

import webapp.WebAppComponentType;
import webapp.WebAppData;
import webapp.WebAppHandshakePayload;
import webapp.WebAppSubscriptionPayload;

import atws.activity.base.ActivityListener;
import atws.activity.webdrv.AccountChoicerProvider;
import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppSsoParamsMgr;
import atws.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.app.SubscriptionKeys;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.component.PrivacyModeHost;

import java.util.Arrays;
import java.util.List;

import callback.ResponseCallback;

import messages.FeatureUpdateMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomepageSubscription extends WebDrivenSubscription implements RestWebAppUrlLogic.UrlLogicCallback {

    /**
     * Whitelist of "action" values that buildSubscriptionMessage lets through from "BT" messages;
     * any other action is logged as a warning and dropped.
     */
    private static final List<String> receivedActions = Arrays.asList(
            "watchlist", "get_fyis", "accounts", "get_market_updates", "top_positions",
            "market_indices", "top_news", "top_portfolio_news", "get_quote", "get_wl_list",
            "load_settings_remote"
    );

    /**
     * Message types from the web app that extractAction forwards through buildWatchlistMessage;
     * any other type is logged at info level and yields null.
     */
    private static final List<String> customSentActions = Arrays.asList(
            "get_fyis", "get_accounts", "get_quote", "get_market_updates", "get_top_positions",
            "get_market_indices", "get_top_news", "get_top_portfolio_news",
            "get_wl_list", "save_settings_remote", "load_settings_remote"
    );

    private RestWebAppUrlLogic restWebApp;
    private WebAppComponentType webAppRequest;
    private FeatureFlags.Listener featureFlagsListener;

    /**
     * True while the configure view is considered open; it decides whether the account chooser is
     * shown and whether applyPrivacyMode sends open_configure again.
     */
    protected boolean configureSent;

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.HOMEPAGE;
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        return new WebAppHandshakePayload("1", null) {
            @Override
            protected void fillPayload(JSONObject data) {
            }
        };
    }

    @Override
    protected String getAppVersion() {
        return "1";
    }

    protected boolean isConfigureSent() {
        return configureSent;
    }

    /**
     * With show true, sends an open_configure action and sets configureSent from whether
     * sendDirectMessage succeeded. With show false, sends a back press and clears configureSent
     * only if that press was sent, so a failed back leaves the configure state on. Afterwards, if
     * the attached fragment is an AccountChoicerProvider, it shows the account chooser only when
     * configure is not open.
     */
    protected void sendConfigure(boolean show) {
        if (show) {
            try {
                JSONObject json = new JSONObject();
                json.put("action", "open_configure");
                configureSent = sendDirectMessage(json);
            } catch (JSONException e) {
                // A JSON failure counts as not sent, so the account chooser stays visible.
                AppLog.logError("HomepageActivity. Can't send configure message to webapp. JSON exception", e);
                configureSent = false;
            }
        } else {
            if (sendBackPress()) {
                configureSent = false;
            } else {
                configureSent = true;
            }
        }
        ActivityListener attachedActivity = getActivityListener();
        if (attachedActivity != null) {
            Fragment fragment = attachedActivity.getFragment();
            if (fragment instanceof AccountChoicerProvider) {
                ((AccountChoicerProvider) fragment).showAccountChooserInGUI(!configureSent);
            }
        }
    }

    /**
     * Expects a "T" type string and a "P" object; only type "BT" with an action in receivedActions
     * yields a result, which is the "P" object as a string. For example
     * {"T":"BT","P":{"action":"watchlist"}} returns {"action":"watchlist"}, while action "foo" or
     * any other type returns null. A missing key throws JSONException, which is logged and also
     * gives null.
     */
    @Override
    protected String buildSubscriptionMessage(JSONObject messageData) {
        JSONObject result = null;
        try {
            JSONObject data = messageData.getJSONObject("P");
            String messageType = messageData.getString("T");
            if (AppLog.isVerbose()) {
                AppLog.logVerbose(String.format("HomepageSubscription.preProcessReceivedData: type=%s (data=%s)", messageType, messageData));
            }
            if (AppLog.isEqual(messageType, "BT")) {
                String action;
                action = data.getString("action");
                if (receivedActions.contains(action)) {
                    result = data;
                } else {
                    AppLog.logWarn("HomepageSubscription.preProcessReceivedData. Unknown action " + action);
                }
            }
            if (result != null) {
                return result.toString();
            }
        } catch (JSONException e) {
            AppLog.logWarn(e.getMessage());
        }
        return null;
    }

    @Override
    protected void applyPrivacyMode() {
        super.applyPrivacyMode();
        // When configure is open, it is sent again after the base privacy handling, which also
        // reruns the account chooser update in sendConfigure.
        if (configureSent) {
            sendConfigure(true);
        }
    }

    @Override
    protected String extractAction(JSONObject data, String messageType) {
        // Matches on the messageType argument alone; data is passed to buildWatchlistMessage.
        if (customSentActions.contains(messageType)) {
            return buildWatchlistMessage(data);
        } else {
            AppLog.logInfo("HomepageSubscription.preProcessCustomSentData unknown action '" + messageType + "': " + data.toString());
        }
        return null;
    }

    @Override
    protected String getSubscriptionName() {
        return null;
    }

    @Override
    protected boolean isForeground() {
        return true;
    }

    /**
     * Any earlier RestWebAppUrlLogic is reset before a new one is built.
     */
    @Override
    protected void subscribe() {
        if (restWebApp != null) {
            restWebApp.reset();
        }
        RestWebAppDescriptor siteDescriptor = findHomepageDescriptor();
        // URL data comes from the homepage descriptor by default. When the session has the REST
        // web app enabled and PersistentSettings holds a non-empty base URL, that URL replaces it
        // with SSO authentication skipped. If neither source yields data, the method does nothing
        // more: no telemetry, no request and no listener.
        WebAppUrlData webAppUrlData = null;
        if (siteDescriptor != null) {
            webAppUrlData = siteDescriptor.getRestDescriptor();
        }
        ClientSession session = ClientSession.getInstance();
        if (session.isRestWebAppEnabled()) {
            String webAppBaseUrl = PersistentSettings.instance.getWebAppBaseUrl();
            if (AppLog.isNotEmpty(webAppBaseUrl)) {
                webAppUrlData = new WebAppUrlData();
                webAppUrlData.setBaseUrl(webAppBaseUrl).setSkipSsoAuthentication(true);
            }
        }
        if (webAppUrlData != null) {
            // Telemetry is created before restWebApp because the overridden onSsoParamsChanged
            // reports to it.
            telemetry = new HomepageTelemetry();
            telemetry.onStartLoad(webAppUrlData.getBaseUrl());
            restWebApp = new RestWebAppUrlLogic(webAppUrlData, this) {

                @Override
                protected void onSsoParamsChanged(RestWebAppSsoParamsMgr.SsoParams params, boolean forceReload) {
                    telemetry.onSsoAuthorization(getBaseUrl());
                    super.onSsoParamsChanged(params, forceReload);
                }

                @Override
                protected String decorateUrl(String targetUrl, RestWebAppSsoParamsMgr.SsoParams ssoParams) {
                    Control control = Control.getInstance();
                    if (control.getReadOnlyState().isHomepageConfigEnabled()) {
                        return appendParam(new StringBuilder(targetUrl), "allowConfigure", "true").toString();
                    }
                    return targetUrl;
                }
            };
            restWebApp.loadWebappWhenReady();
            // initSessionId must run before createWebAppRequest, which reads getSessionId for the
            // request registered with Control.
            initSessionId();
            Control.getInstance().addWebAppRequest(createWebAppRequest());
            registerPrivacyReceiver();
            ready = false;
            // The listener is registered only once per subscription, even across resubscribes. It
            // reads the telemetry field when called, so it reports to the newest
            // HomepageTelemetry.
            if (featureFlagsListener == null) {
                featureFlagsListener = new FeatureFlags.Listener() {
                    @Override
                    public void onReceiveData() {
                        if (telemetry != null) {
                            telemetry.onFeaturesReceived();
                        }
                    }
                };
                FeatureFlags.getInstance().addListener(featureFlagsListener);
            }
        }
    }

    @Override
    public void sendHandshake() {
        super.sendHandshake();
        if (telemetry != null) {
            telemetry.onJsInjected();
        }
    }

    @Override
    protected WebAppSubscriptionPayload getHandshakeInfo() {
        return null;
    }

    @Override
    protected void onDetach() {
        // Removes the same request instance that createWebAppRequest stored, then resets the URL
        // logic before the base detach.
        Control.getInstance().removeWebAppRequest(webAppRequest);
        if (restWebApp != null) {
            restWebApp.reset();
        }
        super.onDetach();
    }

    @Override
    protected void onAttach(ActivityListener activity) {
        super.onAttach(activity);
        // Privacy mode is pushed after super.onAttach so that getActivity returns the newly
        // attached activity.
        Activity av = getActivity();
        if (av instanceof PrivacyModeHost) {
            sendPrivacyMode((PrivacyModeHost) av);
        }
    }

    /**
     * Registers itself under SubscriptionKeys.HOMEPAGE as soon as it is built.
     */
    protected HomepageSubscription() {
        super(SubscriptionKeys.HOMEPAGE);
        SubscriptionKeys.register(this);
    }

    /**
     * Keeps the request in webAppRequest so onDetach can remove exactly this instance from
     * Control.
     */
    private WebAppComponentType createWebAppRequest() {
        webAppRequest = new WebAppComponentType(getDataListener(), getSessionId(), getMarketParams().getKey());
        return webAppRequest;
    }

    private RestWebAppDescriptor findHomepageDescriptor() {
        return RestWebAppDescriptor.findDescriptor(WebAppType.HOMEPAGE);
    }

    @Override
    public void loadWebData(webapp.WebAppLoadRequest webAppData) {
        WebDrivenCallbacks consumer = getConsumer();
        if (consumer == null) {
            AppLog.logWarn("HomepageSubscription.loadWebapp failed: no consumer found");
            return;
        }
        consumer.loadWebViewData(webAppData);
        AppLog.report(String.format("HomepageSubscription.loadWebapp: %s", restWebApp.getBaseUrl()), true);
    }

    @Override
    public void showMessage(int resId, String text) {
        // do nothing
    }

    @Override
    protected void handleSentData(JSONObject data) {

    }

    /**
     * Only an "a" value equal to "mounted", ignoring case, counts; it marks the web app as mounted
     * in telemetry.
     */
    @Override
    protected void onTelemetry(JSONObject data) {
        if (data != null && AppLog.isEqualIgnoreCase("mounted", data.optString("a"))) {
            if (telemetry != null) {
                telemetry.onMounted();
            }
        }
    }

    @Override
    public void onFileList(JSONArray fileList, WebDrivenCallbacks callback) {

    }

    private HomepageTelemetry telemetry;

    /**
     * Tracks one load. onStartLoad and onMounted give the loading time, and onFeaturesReceived
     * sets the threshold. sendTelemetryIfNeeded runs from both onMounted and onFeaturesReceived
     * because either may come first.
     */
    private class HomepageTelemetry {
        private long startTimestamp;
        private long mountedTimestamp;
        private long heartbeatTimestamp;
        private boolean heartbeatSent;
        private String webAppUrl;

        /**
         * Integer.MAX_VALUE means no threshold is known yet, and while it holds no heartbeat is
         * sent.
         */
        private int threshold = Integer.MAX_VALUE;

        void onStartLoad(String loadUrl) {
            startTimestamp = System.currentTimeMillis();
            AppLog.logDebug("TI: onStartLoad loadUrl=" + loadUrl + "; startTimestamp=" + startTimestamp);
            Control.getInstance().getConnectionStatus().logWebAppEvent("HomepageWebapp", "sso authorization");
        }

        void onSsoAuthorization(String postLoadUrl) {
            this.webAppUrl = postLoadUrl;
            AppLog.logDebug("TI: onSsoAuthorization webAppUrl=" + webAppUrl + "; ssoAuthTimestamp=" + System.currentTimeMillis());
            Control.getInstance().getConnectionStatus().logWebAppEvent("HomepageWebapp", "open url: " + webAppUrl);
        }

        void onJsInjected() {
            AppLog.logDebug("TI: onJsInjected jsInjectedTimestamp=" + System.currentTimeMillis());
            Control.getInstance().getConnectionStatus().logWebAppEvent("HomepageWebapp", "JavaScript injection");
        }

        void onMounted() {
            mountedTimestamp = System.currentTimeMillis();
            AppLog.logDebug("TI: onMounted mountedTimestamp=" + mountedTimestamp);
            sendTelemetryIfNeeded();
        }

        void onFeaturesReceived() {
            FeatureFlags featureFlags = FeatureFlags.getInstance();

            boolean debug = featureFlags.isEnabled("HOMEPAGE_DEBUG");
            boolean hasThreshold = featureFlags.isEnabled("HOMEPAGE_THRESHOLD");
            Integer value = featureFlags.getInteger("HOMEPAGE_THRESHOLD");
            AppLog.logDebug("TI: onFeaturesReceived homepageDebug=" + debug + "; hasThreshold=" + hasThreshold + "; thresholdValue=" + value);
            // HOMEPAGE_DEBUG sets the threshold to -1, so any non-negative loading time exceeds
            // it. Otherwise a HOMEPAGE_THRESHOLD value is used only when it is non-null and
            // non-zero; a null or 0 keeps the previous threshold.
            if (debug) {
                threshold = -1;
            } else if (hasThreshold) {
                if (value != null && value != 0) {
                    threshold = value;
                }
            }

            sendTelemetryIfNeeded();
        }

        /**
         * Sends at most one heartbeat per telemetry object, and only after mount and once a
         * threshold is set. For example, a start at 1000 ms and a mount at 4500 ms give 3500 ms,
         * which exceeds a threshold of 3000 and triggers the send, but does not exceed a threshold
         * of 4000. Synchronized, so calls from onMounted and onFeaturesReceived check and set
         * heartbeatSent one at a time.
         */
        private synchronized void sendTelemetryIfNeeded() {
            long loadingTime = mountedTimestamp - startTimestamp;
            AppLog.logDebug("TI: sendTelemetryIfNeeded sent=" + heartbeatSent + "; mountedTimestamp="
                    + mountedTimestamp + "; threshold=" + threshold + "; loadingTime=" + loadingTime);
            if (!heartbeatSent && mountedTimestamp != 0 &&
                    threshold != Integer.MAX_VALUE && loadingTime > threshold) {
                heartbeatSent = true;
                heartbeatTimestamp = System.currentTimeMillis();
                AppLog.logDebug("TI:   send HeartbeatMessage heartbeatTimestamp=" + heartbeatTimestamp);
                final HeartbeatMessage analytic = HeartbeatMessage.create();
                Control.getInstance().sendMessage(analytic, new ResponseCallback() {
                    @Override
                    public void onResponse(FeatureUpdateMessage message) {
                        onHeartbeatReceived();
                    }
                });
            }
        }

        /**
         * Measures the heartbeat round trip from heartbeatTimestamp, records the heartbeat in the
         * session and logs a report such as "signal=...|heartbeat=350|webapp_url=...". Any
         * exception is logged instead of being thrown into the response callback.
         */
        void onHeartbeatReceived() {
            try {
                long heartbeat = System.currentTimeMillis() - heartbeatTimestamp;
                AppLog.logDebug("TI: onHeartbeatReceived heartbeat=" + heartbeat);
                ClientSession session = ClientSession.getInstance();
                session.recordHeartbeat();
                StringBuilder report = new StringBuilder("signal=").append(session.getSignal())
                        .append("|")
                        .append("heartbeat=").append(heartbeat)
                        .append("|")
                        .append("webapp_url=").append(webAppUrl);
                AppLog.logDebug("TI: REPORT: " + report);
                Control.getInstance().getConnectionStatus().logWebAppEvent("HomepageWebapp", report.toString());
            } catch (Exception e) {
                AppLog.logError("onHeartbeatReceived error: " + e, e);
            }
        }
    }
}
