package atws.activity.video;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import atws.activity.base.WebAppHost;
import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenSubscription;
import utils.AppLog;
import webapp.WebAppComponentType;
import webapp.WebAppFileDescriptor;
import webapp.WebAppHandshakePayload;
import webapp.WebAppSubscriptionPayload;

/**
 * Data side of the media tab: its web app (video.html), whose session runs while the tab is in view. The web app
 * may ask its screen (a WebAppHost) for the screen's full size ("full_screen") and to leave ("back" with exit).
 */
public class VideoSubscription extends WebDrivenSubscription<Activity> {
    private boolean m_active = true;
    private boolean m_fullScreen;

    public VideoSubscription(SubscriptionKey key) {
        super(key);
    }

    /** The tab comes into view (its session starts) or goes (its session ends). */
    @Override
    public void setActive(boolean active) {
        if (active != m_active) {
            m_active = active;
            if (active || isSubscribed()) {
                super.setActive(active);
            }
        }
    }

    @Override
    protected boolean isAutoStartAllowed() {
        return m_active;
    }

    /** Back while at full size goes to the web app, which steps back; the screen takes its own size again. */
    public boolean onBackPressed() {
        if (!m_fullScreen) {
            return false;
        }
        m_fullScreen = false;
        return sendBackPress();
    }

    @Override
    protected WebAppComponentType.WebAppComponentKind getMarketParams() {
        return WebAppComponentType.WebAppComponentKind.VIDEO;
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        return new WebAppHandshakePayload("1", null);
    }

    @Override
    protected WebAppSubscriptionPayload getHandshakeInfo() {
        ArrayList<WebAppFileDescriptor> files = new ArrayList<>();
        files.add(createSubscriptionInfo());
        return new WebAppSubscriptionPayload("1", files, null);
    }

    @Override
    protected String getSubscriptionName() {
        return "video.html";
    }

    /** HS is answered with the theme and language; BT goes to the page as it is. */
    @Override
    protected String buildSubscriptionMessage(JSONObject outer) {
        try {
            JSONObject payload = outer.optJSONObject("P");
            if ("HS".equals(outer.optString("T"))) {
                return new JSONObject().put("action", "setAttribs").put("data", addLanguageParam(addThemeParam(new JSONObject()))).toString();
            }
            return "BT".equals(outer.optString("T")) && payload != null ? payload.toString() : null;
        } catch (JSONException e) {
            AppLog.log(e.getMessage(), true);
            return null;
        }
    }

    /** "full_screen" ({full_screen, title}) goes to the screen. */
    @Override
    protected String extractAction(JSONObject data, String action) {
        final Activity activity = getActivity();
        if ("full_screen".equals(action) && activity instanceof WebAppHost) {
            final JSONObject size = data.optJSONObject("data");
            m_fullScreen = size != null && size.optBoolean("full_screen");
            final String title = size != null ? size.optString("title", null) : null;
            activity.runOnUiThread(() -> ((WebAppHost) activity).toggleWebAppSize(m_fullScreen, title));
        }
        return null;
    }

    /** The web app leaves: its screen goes back (WebAppHost.onWebAppBack). */
    @Override
    protected void finishActivity() {
        final Activity activity = getActivity();
        if (activity instanceof WebAppHost) {
            activity.runOnUiThread(((WebAppHost) activity)::onWebAppBack);
        } else {
            super.finishActivity();
        }
    }

    @Override
    protected void handleSentData(JSONObject payload) {
    }

    @Override
    public void onFileList(JSONArray files, WebDrivenCallbacks wdc) {
    }
}
