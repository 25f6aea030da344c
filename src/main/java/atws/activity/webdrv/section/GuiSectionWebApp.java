/*
 * A subscription for a GUI section drawn in a web view wrapper supplied by the running activity.
 * When an activity that is a WebViewProvider starts, the subscription looks up the wrapper by
 * viewKey and binds itself as that wrapper's listener, its subscription and the consumer. On
 * detach it deactivates and drops those references, then reactivates on the next start. The
 * handshake sends a single module descriptor, and each incoming message is reduced to its "P"
 * object as text.
 */
package atws.activity.webdrv.section;

import android.app.Activity;

import utils.AppLog;
import utils.JsonUtils;

import atws.activity.performance.PerformanceDetailsWebViewWrapper;
import atws.activity.webdrv.Reconnectable;
import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import webapp.WebAppFileDescriptor;
import webapp.WebAppSubscriptionPayload;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GuiSectionWebApp extends WebDrivenSubscription implements Reconnectable {
    private String m_title = null;
    /**
     * Passed to WebViewProvider.webViewWrapper to pick this section's wrapper.
     */
    protected final String viewKey;
    private WebViewProvider m_webViewProvider;

    // true after the activity detached; the next started activity re-activates the subscription
    private boolean rebindPending;

    // GETTERS/SETTERS

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    // CONSTRUCTORS

    public GuiSectionWebApp(String storeDataUid) {
        super(BaseSubscription.SubscriptionKey.DEFAULT, WebDrivenSubscription.ReloadPolicy.ALWAYS);
        this.viewKey = storeDataUid;
    }

    // PUBLIC

    @Override
    public void onFileList(JSONArray fileArray, WebDrivenCallbacks activity) {
    }

    @Override
    protected void onConsumerDetached(Activity activity) {
        // The pending flag is what makes the next onActivityStarted call setActive(true) again.
        setActive(false);
        rebindPending = true;
        m_webViewProvider = null;
        setConsumer((WebDrivenCallbacks) null);
    }

    @Override
    protected void onActivityStarted(Activity activity) {
        if (activity instanceof WebViewProvider) {
            m_webViewProvider = (WebViewProvider) activity;
            bindWrapper(m_webViewProvider.webViewWrapper(viewKey));
        } else {
            // When the activity is not a provider, the consumer and provider are left as they
            // were.
            AppLog.err(String.format(getClass().getSimpleName() + ".preBind(...): activity type %s isn't ready for CdSectionWebApp", activity));
        }
        if (rebindPending) {
            setActive(true);
            rebindPending = false;
        }
    }

    /**
     * A null wrapper clears the consumer, so no wrapper from an earlier binding keeps receiving
     * data.
     */
    private void bindWrapper(PerformanceDetailsWebViewWrapper webViewWrapper) {
        if (webViewWrapper != null) {
            webViewWrapper.setListener(this);
            webViewWrapper.setSubscription(this);
            setConsumer((WebDrivenCallbacks) webViewWrapper);
        } else {
            setConsumer((WebDrivenCallbacks) null);
            AppLog.info(getClass().getSimpleName() + ".bindGuiComponent(...): nothing to bind - GUI section could be disabled by user. ");
        }
    }

    @Override
    protected void handleSentData(JSONObject data) {
    }

    /** The section's page has loaded: a session that was dropped (a lost connection) starts again. */
    @Override
    public void reconnect() {
        // Resubscribes only when not already subscribed, so repeated page loads do not open extra
        // subscriptions.
        if (!isSubscribed()) {
            resubscribe();
        }
    }

    @Override
    protected WebAppSubscriptionPayload getHandshakeInfo() {
        ArrayList<WebAppFileDescriptor> dummyModules = new ArrayList<>();
        dummyModules.add(createSubscriptionInfo());
        return new WebAppSubscriptionPayload("1", dummyModules, null);
    }

    /**
     * Returns the "P" object as text: {"T":"x","P":{"a":1}} gives {"a":1}. A missing or empty "P"
     * object, or a JSON error, returns null.
     */
    @Override
    protected String buildSubscriptionMessage(JSONObject obj) {
        try {
            JSONObject data = JsonUtils.getObject(obj, "P");
            if (AppLog.isInfoEnabled()) {
                final String messageType = JsonUtils.getString(obj, "T");
                AppLog.info(String.format("%s.preProcessReceivedData(...): type=%s (data=%s)", getClass().getSimpleName(), messageType, obj));
            }
            if (data != null && data.length() > 0) {
                return data.toString();
            }
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
        }
        return null;
    }
}
