/*
 * Links a screen's embedded web page to a server session. subscribe sends a subscription request
 * under a fresh session id. The listener's first "DL" file list loads the page content, and every
 * later server message passes through onMessage and buildSubscriptionMessage to the page. Messages
 * from the page enter processWebAppMessage: telemetry is consumed there, local actions (open URL,
 * settings, trade, quote, watchlist, news, back) run on the device, and anything else becomes a
 * command on the session. Server messages that arrive while no consumer is attached are queued
 * under consumerLock and replayed in order by setConsumer. onDetach signs off and tears down, and
 * privacy mode is pushed to the page once a handshake or IN message has marked it ready.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.ViewTracer;

import atws.activity.base.ActivityListener;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.activity.webdrv.restapiwebapp.news.RestWebAppNewsDetailsActivity;
import atws.app.AppInstance;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.order.MessageDialogBuilder;
import atws.shared.app.AppTasks;
import atws.shared.dialog.MessageDialogController;
import atws.shared.persistent.ColumnDataStore;
import atws.shared.persistent.FileDescriptorStore;
import atws.shared.persistent.PersistentSettings;
import atws.app.SubscriptionKeys;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.PrivacyModeHost;
import atws.shared.util.ViewUtils;

import model.ActivityModel;

import app.control.Control;
import control.MessageTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import messages.FeatureUpdateMessage;
import messages.MessageSupport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppLog;
import common.ByteCodec;
import utils.CryptoUtils;
import utils.JsonUtils;

import webapp.HttpRequestTask;
import webapp.WebAppComponentType;
import webapp.WebAppData;
import webapp.WebAppFileDescriptor;
import webapp.WebAppHandshakePayload;
import webapp.WebAppListener;
import webapp.WebAppSubscriptionPayload;

/**
 * Subclasses supply the component kind, the handshake and subscription payloads, the subscription
 * file name, how server messages become page text, and what happens to later file lists and alert
 * choices.
 */
public abstract class WebDrivenSubscription<T extends Activity> extends ActivityBase<T> {

    /**
     * The attached page host. It is null between onConsumerDetached and the next onAttach, and
     * server messages arriving in that gap are queued rather than lost.
     */
    private WebDrivenCallbacks consumer;
    /**
     * Holds server messages for the next consumer in arrival order. subscribe clears it, so a new
     * session never replays messages queued for the previous one.
     */
    private ConcurrentLinkedQueue<QueuedMessage> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * Held while a message arriving on the connection's thread finds no consumer and is queued, and while
     * setConsumer drains the queue: a message queued after the drain would wait for the next consumer.
     */
    private final Object consumerLock = new Object();
    /**
     * subscribe sets this to INITIAL so the first "DL" message is taken as the initial file load.
     * After that message it returns to NONE, and from then on every message, including later DL
     * ones, goes through dispatchToWebApp.
     */
    private SubscriptionState state = SubscriptionState.NONE;
    /**
     * Set whenever the page sends a non-telemetry message, even an unparsable one, and cleared by
     * sendBackPress.
     */
    private final AtomicBoolean backPressPending = new AtomicBoolean();
    /**
     * Registered only when supportsPrivacyMode is true. On each broadcast it re-reads the flag
     * from the current activity, which is sent only if that activity is a PrivacyModeHost and the
     * page is ready.
     */
    private final BroadcastReceiver privacyModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            T activity = getActivity();
            if (activity instanceof PrivacyModeHost) {
                sendPrivacyMode((PrivacyModeHost) activity);
            }
        }
    };
    /**
     * The same filter instance is used for every registration of privacyModeReceiver.
     */
    private final IntentFilter privacyModeFilter = new IntentFilter("atws.PRIVACY_MODE_ACTION");
    private MessageDialogController dialog;
    private UrlOpenTask urlOpenTask;
    /**
     * Only the latest request is tracked. A newer sendHttpRequest replaces it, and onDetach
     * cancels whatever is still here.
     */
    private HttpRequestTask httpRequest;
    private final WebAppListener dataListener;
    /**
     * Regenerated on every subscribe. Commands, the handshake, sign-off and stream unsubscription
     * all use the current value, so onDetach reaches the session that subscribe opened.
     */
    private String sessionId;
    /**
     * Becomes true once onActivityStarted has run, and from then on unregisterListener removes
     * this subscription from SubscriptionKeys.
     */
    private boolean activityAttached;
    /**
     * Class name of the most recently seen activity, used as the key of telemetry events.
     */
    private String activityKey;
    private NewsDetailsTask newsTask;
    private LocalBroadcastManager localBroadcastManager;
    private final ActivityMessageNotifier failureHandler;
    private final ReloadPolicy reloadPolicy;
    /**
     * False from subscribe or onDetach until an "HS" or "IN" message reaches the page. While
     * false, sendPrivacyMode sends nothing.
     */
    protected boolean ready;

    /**
     * Only INITIAL and NONE are assigned in this class. SIMPLE routes a "DL" message to onFileList
     * instead of the initial load.
     */
    private enum SubscriptionState {
        INITIAL, SIMPLE, NONE
    }

    public WebDrivenCallbacks getConsumer() {
        return consumer;
    }

    boolean isBackPressPending() {
        return backPressPending.get();
    }

    protected WebAppListener getDataListener() {
        return dataListener;
    }

    protected String getSessionId() {
        return sessionId;
    }

    /**
     * ALWAYS reloads the page for every matching initial file entry. ONLY_IF_NEEDED skips the
     * reload when the page already has content and the entry brought no new file data.
     */
    public enum ReloadPolicy {
        ALWAYS, ONLY_IF_NEEDED
    }

    /**
     * Defaults to reloading the page for every initial file entry.
     */
    public WebDrivenSubscription(BaseSubscription.SubscriptionKey key) {
        this(key, ReloadPolicy.ALWAYS);
    }

    public WebDrivenSubscription(BaseSubscription.SubscriptionKey key, ReloadPolicy reloadPolicy) {
        super(key);
        this.reloadPolicy = reloadPolicy;
        failureHandler = new ActivityMessageNotifier();
        // Runs on the connection's thread, so any hand-off to the consumer that races with
        // setConsumer happens under consumerLock.
        dataListener = new WebAppListener() {
            @Override
            public void onData(JSONObject data, FeatureUpdateMessage message) {
                try {
                    // A message without "T" throws here, is logged by the catch below, and is
                    // dropped without reaching the page.
                    String messageType = data.getString("T");
                    // While the initial download is awaited, messages other than "DL" are only
                    // logged and never reach the page.
                    if (state != SubscriptionState.NONE) {
                        if (messageType.equals("DL")) {
                            JSONObject payload = data.getJSONObject("P");
                            if (state == SubscriptionState.INITIAL) {
                                synchronized (consumerLock) {
                                    WebDrivenCallbacks webDrvCallbacks = consumer;
                                    if (webDrvCallbacks != null) {
                                        processInitialDownload(payload, webDrvCallbacks);
                                    } else {
                                        pendingMessages.offer(new QueuedMessage(QueuedMessageType.INITIAL_FILE_DOWNLOAD, payload));
                                    }
                                }
                                // The state advances whether the payload was processed or queued,
                                // so the next DL is treated as an ordinary message.
                                state = SubscriptionState.NONE;
                                AppLog.log("Initial files received", true);
                            } else if (state == SubscriptionState.SIMPLE) {
                                synchronized (consumerLock) {
                                    WebDrivenCallbacks webDrvCallbacks = consumer;
                                    if (webDrvCallbacks != null) {
                                        processFiles(payload, webDrvCallbacks);
                                    } else {
                                        pendingMessages.offer(new QueuedMessage(QueuedMessageType.FILE_DOWNLOAD, payload));
                                    }
                                }
                                state = SubscriptionState.NONE;
                                AppLog.log("Files received", true);
                            }
                        }
                    } else {
                        // In NONE, messages go on to the page, or into the queue when no consumer
                        // is attached.
                        dispatchToWebApp(data);
                        if (Control.isDemoMode()) {
                            AppLog.log("Web driven receive data", true);
                        }
                    }
                    if (messageType.equals("DL")) {
                        if (Control.isDemoMode()) {
                            AppLog.log(data.toString(), true);
                        } else {
                            // Logs only the name of the first file entry. An empty or missing list
                            // throws here after the message was already handled, so only this log
                            // line is skipped.
                            AppLog.log("File download received: " + data.getJSONObject("P").getJSONArray("FL").getJSONObject(0).getString("FN"), true);
                        }
                    } else if (data.has("P") && hasMarketData(data)) {
                        logReceived(data, message, true);
                    } else if (AppLog.equalsIgnoreCase(messageType, "BT")) {
                        logReceived(data, message, true);
                    } else {
                        logReceived(data, message, false);
                    }
                } catch (JSONException e) {
                    AppLog.logError("onReceiveData error " + e, e);
                }
            }

            private void logReceived(JSONObject data, FeatureUpdateMessage message, boolean showPayload) {
                // Reduces to "not showPayload, or demo mode". For example, showPayload=true
                // outside demo mode logs nothing.
                if ((showPayload && Control.isDemoMode()) || !showPayload) {
                    boolean decrypted = message != null && message.isDecrypted();
                    // Prints the decrypted text only when the message was decrypted and
                    // MessageSupport.showDecrypted is on, otherwise the JSON. A decrypted message
                    // gets the prefix either way.
                    AppLog.log((decrypted ? "[DECRYPTED]:" : "") + (MessageSupport.showDecrypted && decrypted ?
                            message.getDecryptedMessage() : data.toString()), true);
                }
            }

            @Override
            public void onFailure(String message) {
                AppLog.log("Web driven transmission failed because of " + message, true);
                failureHandler.showMessage(message, 0);
            }
        };
    }

    /**
     * Reading and storing files happens off the calling thread, which is why
     * processInitialDownload can run inside the consumerLock block without blocking on file work.
     */
    public void processInitialFiles(JSONArray files, WebDrivenCallbacks consumer) {
        AppTasks.runInBackground(new Runnable() {
            @Override
            public void run() {
                loadSubscriptionFiles(files, consumer);
            }
        });
    }

    /**
     * An empty list means the server sent nothing new, so the page loads whatever is stored under
     * the subscription name. Otherwise only entries whose "FN" equals getSubscriptionName are
     * loaded and the rest are skipped. The result is false for a null consumer or malformed JSON.
     */
    private boolean loadSubscriptionFiles(JSONArray files, WebDrivenCallbacks consumer) {
        if (consumer == null) return false;
        try {
            if (files.length() == 0) {
                consumer.loadWebViewData(new WebAppData(FileDescriptorStore.getInstance().getContent(getSubscriptionName())));
            } else {
                for (int i = 0; i < files.length(); i++) {
                    JSONObject jsonObject = files.getJSONObject(i);
                    if (jsonObject.getString("FN").equals(getSubscriptionName())) {
                        String content = loadFile(jsonObject);
                        reloadIfChanged(content, jsonObject, consumer);
                    }
                }
            }
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
            return false;
        }
        return true;
    }

    /**
     * Reloads when the policy is ALWAYS, when the entry carried "FD" (new content was just
     * stored), or when the page holds nothing yet. Example: ONLY_IF_NEEDED, an entry with only FN
     * and FV, and a page already loaded gives no reload.
     */
    private void reloadIfChanged(String newContent, JSONObject fileData, WebDrivenCallbacks consumer) {
        String oldContent = consumer.webViewData();

        if (reloadPolicy == ReloadPolicy.ALWAYS || fileData.has("FD") || AppLog.isEmpty(oldContent)) {
            consumer.loadWebViewData(new WebAppData(newContent));
        } else {
            AppLog.log(String.format("WebDrivenSubscription.loadWebViewData: skipped reloading %s since same content", oldContent), true);
        }

    }

    /**
     * The caller has only checked that "P" exists. If "P" is not an object, this throws, and the
     * message is neither logged nor retried.
     */
    private boolean hasMarketData(JSONObject data) throws JSONException {
        return data.getJSONObject("P").has("data") && data.getJSONObject("P").getJSONObject("data").has("market_data");
    }

    @Override
    protected void subscribe() {
        unregisterListener();
        pendingMessages.clear();
        state = SubscriptionState.INITIAL;
        ready = false;
        if (supportsPrivacyMode()) {
            registerPrivacyReceiver();
        }

        initSessionId();
        Control.getInstance().sendSubscriptionRequest(dataListener, sessionId, getHandshakeInfo().toString(), getMarketParams().getKey(), isPersistent());
    }

    /**
     * Overridable so a subclass can supply its own session id scheme.
     */
    protected void initSessionId() {
        sessionId = MessageSupport.generateSessionId();
    }

    /**
     * Does nothing until an activity has started for this subscription.
     */
    protected void unregisterListener() {
        if (isActivityAttached()) {
            SubscriptionKeys.remove(this);
        }
    }

    private boolean isActivityAttached() {
        return activityAttached;
    }

    @Override
    protected void onDetach() {
        sendSignOff();
        if (httpRequest != null) {
            httpRequest.cancel(true);
            httpRequest = null;
        }
        if (consumer != null) {
            consumer.unsubscribe();
        }
        unsubscribeFromStream();
        ready = false;

        if (supportsPrivacyMode()) {
            unregisterPrivacyReceiver();
        }
    }

    /**
     * A section's session runs while a screen shows it: false ends it (signs off), true starts a
     * new one, with which a page still shown (kept: its address is the same) shakes hands.
     */
    public void setActive(boolean active) {
        if (active) {
            resubscribe();
            WebDrivenCallbacks webDrvCallbacks = consumer;
            if (webDrvCallbacks != null && AppLog.isNotEmpty(webDrvCallbacks.webViewData())) {
                webDrvCallbacks.webDrivenContextProvider().sendHandshakeIfNeeded();
            }
        } else {
            onDetach();
        }
    }

    /**
     * The component is identified by session id and market key alone, with no name given.
     */
    public void unsubscribeFromStream() {
        Control.getInstance().unsubscribeComponent(new WebAppComponentType(null, sessionId, getMarketParams().getKey()));
    }

    @Override
    protected void onAttach(ActivityListener consumer) {
        setConsumer((WebDrivenCallbacks) consumer);
        saveActivityKey(consumer.getActivity());
    }

    private void saveActivityKey(Activity activity) {
        if (activity != null) activityKey = ViewTracer.className(activity);
    }

    @Override
    protected void onConsumerDetached(ActivityListener consumer) {
        setConsumer(null);
    }


    @Override
    protected void onActivityStarted(T activity) {
        activityAttached = true;
        super.onActivityStarted(activity);
        saveActivityKey(activity);
    }

    /** The bound activity, else that of the page's fragment (a fragment's screen binds its activity to no subscription). */
    @Override
    @SuppressWarnings("unchecked")
    public T getActivity() {
        final ActivityListener fragment = super.getActivity() == null ? getActivityListener() : null;
        return fragment != null ? (T) fragment.getActivity() : super.getActivity();
    }

    /**
     * Invalid JSON leaves dataObj null, so nothing is sent, but backPressPending is still set.
     * Telemetry stops here. Otherwise preProcessSentData either handles the action locally (result
     * null) or returns text that is sent as a command on the current session.
     */
    public void processWebAppMessage(String data) {
        JSONObject dataObj = null;
        try {
            dataObj = new JSONObject(data);
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
        if (dataObj != null && handleTelemetry(dataObj)) {
            return;
        }
        backPressPending.set(true);
        String formattedData = dataObj != null ? preProcessSentData(dataObj) : null;
        if (AppLog.isNotEmpty(formattedData)) {
            Control.getInstance().sendMessageCommand(sessionId, formattedData, getMarketParams().getKey(), isPersistent());
        }
    }

    /**
     * Matches the action "web_app_telemetry" exactly. A missing "data" object reaches both
     * onTelemetry and the event as null.
     */
    private boolean handleTelemetry(JSONObject data) {
        boolean handled = false;
        String action = data.optString("action");
        if ("web_app_telemetry".equals(action)) {
            handled = true;
            JSONObject obj = data.optJSONObject("data");
            onTelemetry(obj);
            Control.getInstance().getConnectionStatus().sendEvent(activityKey, obj);
        }
        return handled;
    }

    /**
     * "url", "method" and "timeout" are required, and a missing one is logged and nothing is sent.
     * The other fields become null when absent. timeout is used directly as the postDelayed delay
     * in milliseconds.
     */
    void sendHttpRequest(String jsonRequest) {
        try {
            final JSONObject requestData = new JSONObject(jsonRequest);

            final String url = requestData.getString("url");
            final String method = requestData.getString("method");
            final String userAgent = requestData.has("user_agent") ? requestData.getString("user_agent") : null;
            final String requestId = requestData.has("requestID") ? requestData.getString("requestID") : null;
            final String referer = requestData.has("referer") ? requestData.getString("referer") : null;
            final int timeout = requestData.getInt("timeout");

            final HttpRequestTask request = new HttpRequestTask();
            httpRequest = request;

            // A Handler built without a Looper binds to the calling thread's looper, so this
            // method must run on a thread that has one.
            Handler killTaskHandler = new Handler();
            killTaskHandler.postDelayed(new Runnable() {
                public void run() {
                    // The identity check stops an old timer from cancelling a newer request.
                    // Example: request A with timeout 5000 ms, then request B 1000 ms later. When
                    // A's timer fires, httpRequest is B, so nothing is cancelled.
                    if (httpRequest == request && !request.isCancelled()) {
                        httpRequest.cancel(true);
                        httpRequest = null;
                    }
                }
            }, timeout);

            final HttpRequestTask.Callback callback = new HttpRequestTask.Callback() {

                @Override
                public String getUrl() {
                    return url;
                }

                @Override
                public String getMethod() {
                    return method;
                }

                @Override
                public String getUserAgent() {
                    return userAgent;
                }

                @Override
                public String getRequestId() {
                    return requestId;
                }

                @Override
                public String getReferer() {
                    return referer;
                }

                @Override
                public int getTimeout() {
                    return timeout;
                }

                // Only a successful response is forwarded to the page and clears the tracked
                // request. Errors and cancellations are logged and the page gets no reply.
                @Override
                public void onResponse(int responseCode, String message, String requestId) {
                    sendHttpResponse(responseCode, message, requestId);
                    httpRequest = null;
                }

                @Override
                public void onError(int responseCode, String message, String requestId) {
                    AppLog.error("WebDrivenSubscription. Request cancelled for URL: " + url + " responseCode: " + responseCode + " message: " + message);
                }

                @Override
                public void onCancelled() {
                    AppLog.logDebug("WebDrivenSubscription. Request cancelled for URL: " + url);
                }

                @Override
                public String toString() {
                    return "HttpRequester: url=" + url + " method=" + method + " userAgent=" + userAgent + " requestId=" + requestId + " referer=" + referer + " timeout=" + timeout;
                }
            };
            AppLog.log("Sending http request: " + callback, true);
            httpRequest.execute(callback);
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
    }

    /**
     * Produces {"status":code,"responseText":message,"requestID":id}, without requestID when it is
     * null. The reply is dropped, not queued, when no consumer is attached.
     */
    private void sendHttpResponse(int code, String message, String requestId) {
        JSONObject response = new JSONObject();
        AppLog.log("Received http request: code=" + code + " requestId=" + requestId + " message=" + message, true);
        try {
            response.put("status", code);
            response.put("responseText", message);
            if (requestId != null)
                response.put("requestID", requestId);

            WebDrivenCallbacks consumer = this.consumer;
            if (consumer != null) {
                consumer.sendHttpResponseToWebApp(response.toString());
            }
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
    }

    /**
     * Shares consumerLock with the listener, so a message cannot be queued after the drain has
     * finished checking the queue.
     */
    protected void setConsumer(WebDrivenCallbacks consumer) {
        synchronized (consumerLock) {
            setConsumerLocked(consumer);
        }
    }

    /**
     * Replays queued messages in arrival order to the new consumer. A malformed one is logged and
     * skipped while the rest still run. A null consumer only clears the field and leaves the queue
     * intact.
     */
    private void setConsumerLocked(WebDrivenCallbacks consumer) {
        this.consumer = consumer;
        if (consumer != null) {
            while (!pendingMessages.isEmpty()) {
                QueuedMessage queuedMessage = pendingMessages.poll();
                try {
                    switch (queuedMessage.getType()) {
                        case INITIAL_FILE_DOWNLOAD:
                            processInitialDownload(queuedMessage.getData(), consumer);
                            break;
                        case FILE_DOWNLOAD:
                            processFiles(queuedMessage.getData(), consumer);
                            break;
                        case SIMPLE:
                            sendSimpleMessage(queuedMessage.getData(), consumer);
                            break;
                    }
                } catch (JSONException e) {
                    AppLog.log("Consuming message failed: " + e.getMessage(), true);
                }
            }
        }
    }

    /**
     * Example: market key "K" and subscription name "news" give "web_app_K_news". The key is used
     * for both saving and reading the page's local settings.
     */
    protected String buildSettingsKey() {
        return "web_app_" + getMarketParams().getKey() + "_" + getSubscriptionName();
    }

    /**
     * The saved page settings, or null, are folded into the handshake built by getProtocol and
     * sent on the current session.
     */
    public void sendHandshake() {
        String settingsKey = buildSettingsKey();
        String settings = AppLog.isNotEmpty(settingsKey) ? PersistentSettings.instance.getSavedValue(settingsKey) : null;
        Control.getInstance().sendMessageCommand(sessionId, getProtocol().build(settings), getMarketParams().getKey(), isPersistent());
        AppLog.log("Handshake sent", true);
    }

    /**
     * Sends {"T":"OFF"} on the current session. A JSON error is only logged, and detaching
     * continues.
     */
    private void sendSignOff() {
        try {
            JSONObject offJson = new JSONObject();
            offJson.put("T", "OFF");
            Control.getInstance().sendMessageCommand(sessionId, offJson.toString(), getMarketParams().getKey(), isPersistent());
        } catch (JSONException e) {
            AppLog.log("Couldn't sign off from web app: " + e.getMessage(), true);
        }
    }

    /**
     * Returns text to send to the server, or null when the action was handled on the device.
     * "action" is required. get_watchlist is matched ignoring case, user_input and clientStarted
     * exactly, and most others ignoring case and underscores, so "tradeContract" matches
     * "trade_contract".
     */
    private String preProcessSentData(JSONObject data) {

        try {
            JSONObject out = new JSONObject();
            String originalAction = data.getString("action");
            if (AppLog.equalsIgnoreCase(originalAction, "get_watchlist")) {
                return buildWatchlistMessage(data);
            }
            JSONObject internalData = data.optJSONObject("data");
            AppLog.debug("preProcessSentData action=" + originalAction + "; data=" + data);

            if (originalAction.equals("user_input")) {
                buildInMessage(out, data);
                return out.toString();
            } else if (originalAction.equals("clientStarted")) {
                buildAtMessage(out, data);
                return out.toString();

            } else if (equalsIgnoringUnderscores(originalAction, "url-open")) {
                // Actions handled locally fall through to the final return null, so nothing is
                // sent to the server.
                openUrl(data);
            } else if (equalsIgnoringUnderscores(originalAction, "save_settings_local")) {
                String encodedKey = buildSettingsKey();
                if (AppLog.isNotEmpty(encodedKey)) {
                    // Requires a "data" object, otherwise it throws and nothing is saved. The
                    // object is stored as its JSON text.
                    PersistentSettings.instance.setValue(encodedKey, data.getJSONObject("data").toString());
                }
            } else if (equalsIgnoringUnderscores(originalAction, "get_settings_local")) {
                String encodedKey = buildSettingsKey();
                if (AppLog.isNotEmpty(encodedKey)) {
                    // The stored value must be JSON object text. With nothing stored the page
                    // receives an empty data object. The reply is dropped when no consumer is
                    // attached.
                    String localSettings = PersistentSettings.instance.getValue(encodedKey, null);
                    JSONObject msg = new JSONObject();
                    msg.put("action", "get_settings_local");
                    msg.put("data", localSettings != null ? new JSONObject(localSettings) : new JSONObject());
                    WebDrivenCallbacks consumer = getConsumer();
                    if (consumer != null) {
                        consumer.sendToWebApp(msg.toString());
                    }
                }
            } else if (equalsIgnoringUnderscores(originalAction, "trade_contract")) {
                String conidEx = internalData.optString("conidEx");
                String secType = internalData.optString("secType");
                String side = internalData.optString("action");
                String source = internalData.optString("source");
                // Both the contract and the side are required. secType and source may be empty.
                if (AppLog.isNotEmpty(conidEx) && AppLog.isNotEmpty(side)) {
                    openTradeContract(side, conidEx, secType, source);
                } else {
                    AppLog.warning(String.format("CalendarSubscription.preProcessSentData: '%s' failed due ConidEx or Side missing (data=%s)", originalAction, internalData));
                }
            } else if (equalsIgnoringUnderscores(originalAction, "quote_details") || equalsIgnoringUnderscores(originalAction, "open_quote_details")) {
                processShowQuote(internalData);
            } else if (equalsIgnoringUnderscores(originalAction, "add_to_watchlist")) {
                JSONArray conIdExArray = internalData.optJSONArray("conidEx");
                // "conidEx" may be an array, used as is, or a single string, wrapped into a
                // one-element array. An empty or absent string leaves the array null and only logs
                // a warning.
                String singleConIdEx = conIdExArray == null ? internalData.optString("conidEx") : null;
                if (AppLog.isNotEmpty(singleConIdEx)) {
                    conIdExArray = new JSONArray();
                    conIdExArray.put(singleConIdEx);
                }
                if (conIdExArray != null) {
                    addToWatchlist(conIdExArray);
                } else {
                    AppLog.warning(String.format("CalendarSubscription.preProcessSentData: '%s' failed due ConidEx missing (data=%s)", originalAction, internalData));
                }
            } else if (AppLog.equals(originalAction, "open_news")) {
                // Nothing happens unless a news reader descriptor with REST details exists. One
                // NewsDetailsTask is reused, and its fields are overwritten for each request.
                if (internalData != null) {
                    RestWebAppDescriptor desc = RestWebAppDescriptor.findDescriptor(WebAppType.NEWS_READER);
                    if (desc != null && desc.getRestDescriptor() != null) {
                        if (newsTask == null) {
                            newsTask = new NewsDetailsTask();
                        }
                        newsTask.newsDetails = desc.getRestDescriptor().copy();

                        String newsId = internalData.optString("newsId");
                        String conidEx = internalData.optString("conidEx");
                        String title = internalData.optString("title");
                        if (AppLog.isEmpty(title)) {
                            title = ResourceStrings.getString(R.string.NEWS_DETAILS);
                            AppLog.warning("News title not found. Using default. Full message: " + data);
                        }

                        // A missing newsId aborts before the task runs. newsDetails has already
                        // been replaced at this point.
                        if (AppLog.isEmpty(newsId)) {
                            AppLog.warning("RestWebAppSectionSubscription.preProcessCustomSentData incomplete data: " + data);
                            return null;
                        }
                        newsTask.newsDetails.setSubtitle(newsId);
                        // The numeric conid is taken from conidEx, and left null when conidEx is
                        // absent.
                        newsTask.newsDetails.setConid(AppLog.isNotEmpty(conidEx) ? Integer.valueOf(ActivityModel.parseConid(conidEx)) : null);
                        newsTask.newsDetails.setTitle(title);

                        newsTask.newsIds = new ArrayList<>();
                        newsTask.newsIds.add(newsId);
                        newsTask.titles = new ArrayList<>();
                        newsTask.titles.add(title);

                        newsTask.execute();
                    }
                }
            } else if (AppLog.equals(originalAction, "back")) {
                final JSONObject dataObj = data.getJSONObject("data");
                if (dataObj.optBoolean("exit")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            T activity = getActivity();
                            final String exitMessage = dataObj.optString("message", null);
                            if (activity != null && exitMessage != null) {
                                Toast.makeText(activity, exitMessage, Toast.LENGTH_LONG).show();
                            }
                            finishActivity();
                        }
                    });
                }
                return null;
            } else {
                // Any other action is left to extractAction, which by default returns null, so
                // nothing is sent.
                return extractAction(data, originalAction);
            }
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
        return null;
    }

    /** A message of the server for the web app (its type in T, its payload), before it goes on to the page. */
    protected void onMessage(JSONObject root, JSONObject payload) throws JSONException {
    }

    /**
     * Wraps the whole page message as the payload: {"T":"IN","P":data}.
     */
    protected void buildInMessage(JSONObject out, JSONObject data) throws JSONException {
        out.put("T", "IN");
        out.put("P", data);
    }

    /**
     * Produces {"T":"AT","P":{"CT":data}}, or an empty P when the page message has no data object.
     */
    protected void buildAtMessage(JSONObject out, JSONObject data) throws JSONException {
        out.put("T", "AT");
        JSONObject internalData = data.optJSONObject("data");
        JSONObject payload = new JSONObject();
        if (internalData != null) {
            payload.put("CT", internalData);
        }
        out.put("P", payload);
    }

    /**
     * Only a WebDrivenFragmentActivity is finished. Any other activity is left open.
     */
    protected void finishActivity() {
        T activity = getActivity();
        if (activity != null) {
            if (activity instanceof WebDrivenFragmentActivity) {
                ((WebDrivenFragmentActivity) activity).finishWebAppActivity();
            }
        }
    }

    /**
     * visible=true shows the web view and hides the loading text and the progress bar, and false
     * does the reverse. The progress bar is optional.
     */
    protected static void setLoadingVisible(boolean visible, WebDrivenContext wdc) {
        ViewUtils.setViewVisible(wdc.webView(), visible);
        ViewUtils.setViewVisible((View) wdc.loadingText(), !visible);
        View pb = wdc.loadingProgressBar();
        if (pb != null) {
            ViewUtils.setViewVisible(pb, !visible);
        }
    }

    /**
     * Underscores are removed from both strings before the comparison, so "save_settings_local"
     * equals "SaveSettingsLocal". Hyphens are kept.
     */
    private boolean equalsIgnoringUnderscores(String s1, String s2) {
        return AppLog.equalsIgnoreCase(s1.replaceAll("_", ""), s2.replaceAll("_", ""));
    }

    /**
     * Produces {"P":data,"T":"IN","V":n}, where V is present only when getAppVersion is non-empty.
     * SneakyThrows lets a JSONException escape unchecked. A non-numeric version throws
     * NumberFormatException.
     */
    @SneakyThrows
    protected String buildWatchlistMessage(JSONObject data) {
        JSONObject response = new JSONObject();
        response.put("P", data);
        response.put("T", "IN");

        final String appVersion = getAppVersion();
        if (AppLog.isNotEmpty(appVersion)) {
            response.put("V", Integer.parseInt(appVersion));
        }
        return response.toString();
    }

    /**
     * Produces {"action":action,"data":{"requestID":id,"status":status}}, with empty values left
     * out. Returns null on a JSON error.
     */
    protected JSONObject buildMessage(String id, String action, String status) {
        try {
            JSONObject response = new JSONObject();
            response.put("action", action);

            JSONObject data = new JSONObject();
            if (AppLog.isNotEmpty(id)) {
                data.put("requestID", id);
            }

            if (AppLog.isNotEmpty(status)) {
                data.put("status", status);
            }

            response.put("data", data);
            return response;
        } catch (JSONException e) {
            AppLog.warning(e.getMessage());
        }

        return null;
    }

    /**
     * When the entry carries "FD", its "FV" version is also required, and the decoded content is
     * stored first. Either way the stored content for the name is returned, so an entry without FD
     * yields what was already cached.
     */
    private String loadFile(JSONObject fileData) throws JSONException {
        String fileName = fileData.getString("FN");
        if (fileData.has("FD")) {
            String version = fileData.getString("FV");
            String contentsData = ByteCodec.decode(fileData.getString("FD"));
            FileDescriptorStore.getInstance().store(fileName, version, contentsData);
        }
        return FileDescriptorStore.getInstance().getContent(fileName);
    }

    /**
     * The URL is read in the background. A missing data object or URL is logged and nothing opens.
     * One UrlOpenTask is reused for every request.
     */
    protected void openUrl(final JSONObject j) {

        AppTasks.runInBackground(new Runnable() {
            @Override
            public void run() {
                String url = null;
                try {
                    JSONObject data = j.getJSONObject("data");
                    url = data.getString("url");
                } catch (Exception e) {
                    AppLog.logError(e);
                }
                if (AppLog.isEmpty(url)) {
                    AppLog.warning("Empty url for open-url action !");
                } else {
                    if (urlOpenTask == null) {
                        urlOpenTask = new UrlOpenTask();
                    }
                    urlOpenTask.open(url);
                }
            }
        });
    }

    /**
     * Only non-empty stored content counts as cached. The version only triggers a warning when an
     * empty file is recorded under one.
     */
    public static boolean isFileCached(String subscriptionName, String version) {
        try {
            if (AppLog.isNotEmpty(FileDescriptorStore.getInstance().getContent(subscriptionName))) {
                return true;
            }
            if (AppLog.isNotEmpty(version)) {
                AppLog.warning("Empty file=" + subscriptionName + " is stored under version=" + version);
            }
        } catch (Exception e) {
            AppLog.warning("Could not read webapp file: " + e.getMessage());
        }
        return false;
    }

    /**
     * Builds a choice dialog from an alert payload. message_ids are marked read before it is
     * shown, and title and text fall back to their "_id" keys. Each user action becomes its text
     * plus "|"-joined options. Example: text "OK" with options ["s","x"] gives "OK|s|x", and "s"
     * sets showHeader.
     */
    protected void handleAlert(JSONObject payload) {
        try {
            JSONObject data = payload;
            String newsId = JsonUtils.getString(data, "id");
            Long orderId = JsonUtils.getLong(data, "order_id");
            String conidEx = JsonUtils.getString(data, "conidEx");

            JSONArray messageIds = JsonUtils.getArray(data, "message_ids");
            ArrayList<String> messageIdList = new ArrayList<>();
            if (messageIds != null) {
                for (int i = 0; i < messageIds.length(); i++) {
                    messageIdList.add(messageIds.getString(i));
                }
                MessageTracker.markRead(messageIdList);
            }

            String title = optStringWithFallback(data, "title", "title_id");
            ArrayList<String> titleList = new ArrayList<>();
            titleList.add(title);

            String text = optStringWithFallback(data, "text", "text_id");
            ArrayList<String> textList = new ArrayList<>();
            textList.add(text);

            JSONArray flags = JsonUtils.getArray(data, "flags");
            ArrayList<String> flagList = new ArrayList<>();
            if (flags != null) {
                for (int i = 0; i < flags.length(); i++) {
                    flagList.add(flags.getString(i));
                }
            }

            JSONArray urls = JsonUtils.getArray(data, "url");
            ArrayList<String> urlList = new ArrayList<>();
            if (urls != null) {
                for (int i = 0; i < urls.length(); i++) {
                    urlList.add(urls.getString(i));
                }
            }


            JSONArray userActions = JsonUtils.getArray(data, "user_actions");
            String[] items = new String[userActions.length()];
            String[] ids = new String[userActions.length()];
            boolean showHeader = false;
            for (int i = 0; i < userActions.length(); i++) {
                JSONObject action = userActions.getJSONObject(i);
                JSONArray options = JsonUtils.getArray(action, "options");
                String text_id = optStringWithFallback(action, "text", "text_id");
                String id = JsonUtils.getString(action, "id");
                if (options != null) {
                    for (int j = 0; j < options.length(); j++) {
                        String op = options.getString(j);
                        text_id += "|" + op;
                        if (op.equals("s")) {
                            showHeader = true;
                        }
                    }
                }
                items[i] = text_id;
                ids[i] = id;
            }

            UserAlertTask task = new UserAlertTask(items, ids, messageIdList, textList, titleList,
                    newsId, conidEx, orderId, urlList, flagList, showHeader);
            showAlert(task);

        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
    }

    /**
     * The pending flag is cleared even when sending fails. Returns true only when the message
     * reached a consumer.
     */
    public boolean sendBackPress() {
        backPressPending.set(false);
        String backPressMsg = buildBackPressMessage();
        if (AppLog.isEmpty(backPressMsg)) {
            AppLog.error("WebDrivenSubscription.sendBackPressToWebApp no message");
            return false;
        }
        WebDrivenCallbacks consumer = getConsumer();
        if (consumer != null) {
            consumer.sendToWebApp(backPressMsg);
            return true;
        } else {
            AppLog.error("WebDrivenSubscription.sendBackPressToWebApp no consumer: sendBackPressToWebApp ignored");
            return false;
        }
    }

    /**
     * Produces {"action":"back","data":{}}. A subclass may return null or empty to make
     * sendBackPress fail.
     */
    protected String buildBackPressMessage() {
        final JSONObject msg = new JSONObject();
        try {
            msg.put("action", "back");
            msg.put("data", new JSONObject());
            return msg.toString();
        } catch (JSONException e) {
            AppLog.logError("WebDrivenSubscription.backPressMessage: " + e, e);
            return null;
        }
    }

    /**
     * The dialog is built on the UI thread and kept for getDialog. With no activity the alert is
     * dropped.
     */
    protected void showAlert(final UserAlertTask task) {
        final T activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = task.showDialog(WebDrivenSubscription.this, activity);
                    dialog.display();
                }
            });
        }
    }

    Dialog getDialog() {
        return dialog;
    }

    /**
     * Uses the fallback key only when the first is missing (null).
     */
    private String optStringWithFallback(JSONObject data, String first, String fallback) throws JSONException {
        String result = JsonUtils.getString(data, first);
        if (result == null) {
            result = JsonUtils.getString(data, fallback);
        }
        return result;
    }

    @Override
    protected boolean needsWebAppRestart() {
        return false;
    }

    public String normalizeName(String subscriptionName) {
        return subscriptionName;
    }

    /**
     * Reports the stored version only when non-empty content exists for the name. Otherwise the
     * version is null, even if one is recorded.
     */
    protected WebAppFileDescriptor createSubscriptionInfo() {
        String name = getSubscriptionName();
        String version = FileDescriptorStore.getInstance().getVersion(name);
        return new WebAppFileDescriptor(name, isFileCached(name, version) ? version : null);
    }

    /**
     * False by default, so the privacy receiver is never registered and applyPrivacyMode does
     * nothing.
     */
    protected boolean supportsPrivacyMode() {
        return false;
    }

    /**
     * Receives "DL" file lists handled in the SIMPLE state, possibly replayed from the queue when
     * a consumer attaches.
     */
    public abstract void onFileList(JSONArray files, WebDrivenCallbacks wdc);

    /**
     * Passed with every subscription request and command sent on the session.
     */
    protected boolean isPersistent() {
        return false;
    }

    /**
     * Receives the user's choice from alert dialogs built by handleAlert.
     */
    protected abstract void handleSentData(JSONObject payload);

    protected void onTelemetry(JSONObject obj) {
    }

    /**
     * Does nothing without an activity, or when an account change is pending and trading is
     * blocked. The side's first character becomes the order side, for example "BUY" gives 'B'.
     */
    private void openTradeContract(final String action, final String conidEx, final String secType, final String source) {
        final T activity = getActivity();
        if (activity == null) return;

        final boolean accountChangePending = Control.getInstance().isAccountChangePending();
        if (accountChangePending && ConfigItemsHelper.isTradeBlocked(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ActivityExtras extras = buildContractDetails(conidEx, secType);
                char charAction = action.charAt(0);
                Intent intent = new Intent(activity, AppHolder.instance().contractDetailsActivity());
                intent.putExtra("atws.contractdetails.data", extras);
                intent.putExtra("atws.act.contractdetails.orderSide", charAction);
                intent.putExtra("atws.act.contractdetails.orderOrigin", source);
                intent.putExtra("atws.activity.transparent", true);
                activity.startActivity(intent);
                AppLog.debug(String.format("WebDrivenSubscription.tradeContract: action '%s', conidEx '%s'", charAction, conidEx));
            }
        });
    }

    /**
     * Opens quote details only when conidEx is non-empty. A null data object or a missing contract
     * is only logged.
     */
    protected void processShowQuote(JSONObject data) {
        if (data != null) {
            String conidEx = data.optString("conidEx");
            String secType = data.optString("secType");
            if (AppLog.isNotEmpty(conidEx)) {
                AppLog.debug(String.format("WebDriveSubscription.processShowQuoteAction: contract details will be opened for ConidEx: %s and SecType: %s", conidEx, secType));
                showQuoteDetails(conidEx, secType);
            } else {
                AppLog.warning(String.format("WebDriveSubscription.processShowQuoteAction: show quote failed due ConidEx missing (data=%s)", data));
            }
        } else {
            AppLog.warning("WebDriveSubscription.processShowQuoteAction failed. dataObj is null");
        }
    }

    /**
     * Starting the activity is moved to the UI thread because callers may run on other threads.
     */
    protected void showQuoteDetails(String conidEx, String secType) {
        final T activity = getActivity();
        if (activity == null) {
            AppLog.warning(String.format("WebDrivenSubscription.showQuoteDetails can't open new contract details screen for ConidEx: %s and SecType: %s. activity is null", conidEx, secType));
            return;
        }
        activity.runOnUiThread(() -> openContractDetails(conidEx, secType, activity));
    }

    private void openContractDetails(String conidEx, String secType,  Activity activity) {
        ActivityExtras extras = buildContractDetails(conidEx, secType);
        Intent intent = new Intent(activity, AppHolder.instance().quotesActivity());
        intent.putExtra("atws.contractdetails.data", extras);
        intent.putExtra("atws.activity.transparent", true);
        activity.startActivity(intent);
    }

    /**
     * Entries that cannot be read as strings are logged and skipped. The remaining list is handed
     * to the activity's dialog under id 127.
     */
    protected void addToWatchlist(final JSONArray conidExArray) {
        final T activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> conidExList = new ArrayList<>();
                for (int i = 0; i < conidExArray.length(); i++) {
                    try {
                        conidExList.add(conidExArray.getString(i));
                    } catch (JSONException e) {
                        AppLog.logError("WebAppComboSubscription.addToWatchlist", e);
                    }
                }
                final Bundle b = new Bundle();
                b.putStringArrayList("atws.activity.conidExchange", conidExList);
                activity.showDialog(127, b);
            }
        });
    }

    /**
     * Only the contract and security type are filled in. All other extras are null.
     */
    protected ActivityExtras buildContractDetails(String conidEx, String secType) {
        return new ActivityExtras(conidEx, null, null, secType, null, null, null, null, null, null, null);
    }

    protected boolean isReady() {
        return ready;
    }

    /**
     * Sends {"action":"set_privacy_mode","data":{"isPrivate":flag}} straight to the page, and only
     * once ready. Earlier calls are covered by applyPrivacyMode when HS or IN arrives.
     */
    protected void sendPrivacyMode(PrivacyModeHost privacyHost) {
        if (privacyHost == null) return;
        if (isReady()) {
            final boolean isPrivate = privacyHost.privacyMode();
            try {
                final JSONObject privacyData = new JSONObject();
                privacyData.put("isPrivate", isPrivate);

                final JSONObject message = new JSONObject();
                message.put("action", "set_privacy_mode");
                message.put("data", privacyData);

                sendDirectMessage(message);
            } catch (JSONException e) {
                AppLog.warning("WebDrivenSubscription.BroadcastReceiver.onReceive JSON compose message error " + e.getMessage());
            }
        }
    }

    /**
     * The broadcast manager is taken from the activity on first use. With no activity and no
     * manager yet, the receiver is not registered.
     */
    protected final void registerPrivacyReceiver() {
        if (localBroadcastManager == null) {
            final T activity = getActivity();
            if (activity != null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            }
        }
        if (localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(privacyModeReceiver, privacyModeFilter);
        }
    }

    protected final void unregisterPrivacyReceiver() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(privacyModeReceiver);
        }
    }

    /**
     * Bypasses the queue: without a consumer, or with null data, the message is logged and
     * dropped, and false is returned.
     */
    public boolean sendDirectMessage(final JSONObject data) {
        WebDrivenCallbacks consumer = getConsumer();
        if (data != null && consumer != null) {
            consumer.sendToWebApp(data.toString());
            return true;
        } else {
            AppLog.warning("WebDrivenSubscription.directSendMessageToWebApp data send failed. Consumer: " + consumer + " Data: " + data);
            return false;
        }
    }

    /**
     * True exactly when a consumer is attached.
     */
    public boolean isGuiReady() {
        return getConsumer() != null;
    }

    /**
     * Turns a server message into the text delivered to the page.
     */
    protected abstract String buildSubscriptionMessage(JSONObject data);

    protected abstract WebAppComponentType.WebAppComponentKind getMarketParams();

    protected abstract WebAppHandshakePayload getProtocol();

    protected abstract WebAppSubscriptionPayload getHandshakeInfo();

    protected abstract String getSubscriptionName();

    /**
     * Returns the server command for an action with no built-in handling. Null sends nothing.
     */
    protected String extractAction(JSONObject data, String originalAction) throws JSONException {
        return null;
    }

    protected String getAppVersion() {
        return null;
    }

    /**
     * "HS" is matched exactly and "IN" ignoring case. Either one marks the page ready and pushes
     * the current privacy mode.
     */
    private void handleSessionStatus(JSONObject msg) {
        String messageType = msg.optString("T");
        if (AppLog.equals(messageType, "HS") || AppLog.equalsIgnoreCase(messageType, "IN")) {
            ready = true;
            applyPrivacyMode();
        }
    }

    protected void applyPrivacyMode() {
        if (!supportsPrivacyMode()) return;
        final T activity = getActivity();
        if (activity instanceof PrivacyModeHost) {
            sendPrivacyMode((PrivacyModeHost) activity);
        }
    }

    /**
     * Each type maps to one replay path in setConsumerLocked: initial load, onFileList, or plain
     * forwarding.
     */
    private enum QueuedMessageType {
        INITIAL_FILE_DOWNLOAD, FILE_DOWNLOAD, SIMPLE
    }

    /**
     * Pairs a server payload with the path it must be replayed through.
     */
    private class QueuedMessage {
        QueuedMessage(QueuedMessageType type, JSONObject data) {
            this.data = data;
            this.type = type;
        }

        QueuedMessageType getType() {
            return type;
        }

        JSONObject getData() {
            return data;
        }

        private JSONObject data;
        private QueuedMessageType type;
    }

    /**
     * Forwards at once when a consumer is attached, otherwise queues. Holding the lock keeps this
     * consistent with a concurrent setConsumer.
     */
    protected void dispatchToWebApp(JSONObject message) {
        synchronized (consumerLock) {
            WebDrivenCallbacks webDrvCallbacks = consumer;
            if (webDrvCallbacks != null) {
                sendSimpleMessage(message, webDrvCallbacks);
            } else {
                pendingMessages.offer(new QueuedMessage(QueuedMessageType.SIMPLE, message));
            }
        }
    }

    /**
     * The order is: the onMessage hook, then the ready check, then delivery. A failing hook is
     * only logged and the message is still delivered.
     */
    private void sendSimpleMessage(JSONObject data, WebDrivenCallbacks consumer) {
        try {
            onMessage(data, data.optJSONObject("P"));
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
        handleSessionStatus(data);
        consumer.sendToWebApp(buildSubscriptionMessage(data));
    }

    /**
     * Takes the "FL" array from the payload. A missing array throws before any loading starts.
     */
    private void processInitialDownload(JSONObject data, WebDrivenCallbacks consumer) throws JSONException {
        processInitialFiles(data.getJSONArray("FL"), consumer);
    }

    /**
     * Also requires "FL", then leaves the list to the subclass.
     */
    private void processFiles(JSONObject data, WebDrivenCallbacks consumer) throws JSONException {
        onFileList(data.getJSONArray("FL"), consumer);
    }

    /**
     * SneakyThrows lets a JSONException from put escape unchecked.
     */
    @SneakyThrows
    protected JSONObject addThemeParam(JSONObject data) {
        data.put("theme", ViewUtils.getTheme());
        return data;
    }

    /**
     * Reads the locale from the attached consumer's resources, so a consumer must be attached.
     */
    protected JSONObject addLanguageParam(JSONObject data) throws JSONException {
        data.put("preferred_lang", consumer.getResources().getConfiguration().locale.toString());
        return data;
    }

    /**
     * The login name is encrypted before it is added. With no login name, data is returned
     * unchanged.
     */
    protected JSONObject addUserParam(JSONObject data) throws JSONException {
        String user = AppInstance.instance().getLoginName();
        if (AppLog.isNotEmpty(user)) {
            data.put("user", CryptoUtils.encrypt(user));
        }
        return data;
    }

    /**
     * The URL is set just before execute, and the activity is looked up when the task runs, not
     * when it is created.
     */
    private class UrlOpenTask extends ActivityTask {
        private String url;

        private UrlOpenTask() {
            super();
        }

        void open(String url) {
            this.url = url;
            execute();
        }

        @Override
        public void onExecute() {
            String openingUrl = this.url;
            ViewUtils.openUrl(WebDrivenSubscription.this.getActivity(), openingUrl);
        }
    }

    private class UserAlertTask extends MessageDialogBuilder {

        private final String newsId;
        private final Long orderId;
        private final String conidEx;
        private final List<String> flags;
        private boolean showHeader;
        private WebDrivenSubscription subscription;

        UserAlertTask(String[] items, String[] ids, List<String> messageIds, List<String> details, List<String> headers,
                      String newsId, String conidEx, Long orderId, List<String> urls,
                      List<String> flags, boolean showHeader) {
            super(items, ids, messageIds, details, headers, newsId, showHeader, true, urls);
            this.newsId = newsId;
            this.orderId = orderId;
            this.conidEx = conidEx;
            this.flags = flags;
        }

        /**
         * A non-dismissable dialog sets showHeader, which later adds the "h" flag to the reply.
         */
        MessageDialogController showDialog(WebDrivenSubscription subscription, Activity activity) {
            this.subscription = subscription;
            MessageDialogController controller = super.createDialog(activity, 128, false);
            showHeader = !controller.isDismissable();
            return controller;
        }

        @Override
        protected MessageDialogController.Callback createCallback(final MessageDialogController controller) {
            return new MessageDialogController.Callback() {
                @Override
                public void onSelected(String action) {
                    final JSONObject dataObj = new JSONObject();
                    final JSONArray flags = new JSONArray();
                    try {
                        dataObj.put("id", newsId);
                        if (showHeader) {
                            flags.put("h");
                        }
                        if (controller.isSuppressible()) {
                            flags.put("u");
                        }
                        dataObj.put("action_flags", flags);
                        dataObj.put("user_action", action);
                        subscription.handleSentData(dataObj);
                    } catch (JSONException e) {
                        AppLog.log(e.getMessage(), true);
                    }
                }
            };
        }
    }

    /**
     * Opens news details only when newsDetails is set and news is allowed. finishTask runs in
     * every case.
     */
    private class NewsDetailsTask extends ActivityTask {

        private WebAppUrlData newsDetails;
        private List<String> titles;
        private List<String> newsIds;

        private NewsDetailsTask() {
            super();
        }

        @Override
        protected void onExecute() {
            if (newsDetails != null && Control.getInstance().getReadOnlyState().isAllowNews()) {
                Intent intent = RestWebAppNewsDetailsActivity.createNewsDetailsIntent(WebDrivenSubscription.this.getActivity(), newsDetails, newsIds, titles);
                WebDrivenSubscription.this.getActivity().startActivity(intent);
            }
            finishTask();
        }
    }

}
