package atws.activity.webdrv;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import atws.activity.login.LoginSteps;
import atws.app.R;
import utils.AppLog;

/**
 * The web page's part in the web-driven screens' tests (Robolectric's WebView runs no JavaScript): the page
 * loads what the app loads and runs the scripts the app injects (Page), sends its messages through the bridge
 * object "native", and reads what the app hands it (sendToWebApp(...)).
 */
public final class WebAppSteps {
    private WebAppSteps() {
    }

    /** The WebView the page runs in: every load succeeds, every script runs (its callback is called). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        final List<JSONObject> received = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            String call = "javascript:sendToWebApp(";
            if (script.startsWith(call)) {
                try {
                    received.add(new JSONObject(script.substring(call.length(), script.length() - 1)));
                } catch (JSONException e) {
                    throw new AssertionError(script, e);
                }
            }
            if (callback != null) {
                if (holding) {
                    HELD.add(() -> callback.onReceiveValue(null));
                } else {
                    callback.onReceiveValue(null);
                }
            }
        }
    }

    private static final List<Runnable> HELD = new CopyOnWriteArrayList<>();
    private static volatile boolean holding;

    /** The pages' scripts wait (their callbacks held: no handshake goes out) until releaseScripts. */
    public static void holdScripts() {
        holding = true;
    }

    /** Waits (the main looper's clock standing still) for a page to have loaded, then runs its held scripts' callbacks. */
    public static void releaseScripts() {
        for (long end = System.currentTimeMillis() + 10000; HELD.isEmpty() && System.currentTimeMillis() < end; ) {
            LoginSteps.idle();
            java.util.concurrent.locks.LockSupport.parkNanos(20_000_000);
        }
        holding = false;
        HELD.forEach(Runnable::run);
        HELD.clear();
    }

    /** Android's cookie manager takes no cookies for a data: URL (a page file's); Robolectric's throws. */
    @Implements(CookieManager.class)
    public static class Cookies extends ShadowCookieManager {
        private static final CookieManager MANAGER = new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                if (!url.startsWith("data:")) {
                    super.setCookie(url, value);
                }
            }

            @Override
            public String getCookie(String url) {
                return url.startsWith("data:") ? null : super.getCookie(url);
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return MANAGER;
        }
    }

    public static WebView webView(Activity a) {
        WebView web = a.findViewById(R.id.tws_web_view);
        assertTrue("no web view", web != null);
        return web;
    }

    public static Page page(WebView web) {
        return Shadow.extract(web);
    }

    /** The page sends a message (a JSON text) to the app through "native". */
    public static void send(WebView web, String json) {
        ((WebAppProcessor) page(web).getJavascriptInterface("native")).sendToNativeApp(json);
        LoginSteps.idle();
    }

    /** Waits for the app to hand the page a message that the test accepts; returns it. */
    public static JSONObject received(WebView web, Predicate<JSONObject> wanted) {
        JSONObject[] found = new JSONObject[1];
        if (!LoginSteps.waitFor(() -> {
            for (JSONObject m : page(web).received) {
                if (wanted.test(m)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        })) {
            String log = AppLog.getLogText();
            fail("the page got no such message; it got " + page(web).received + "; the app's log ends with:\n" + log.substring(Math.max(0, log.length() - 6000)));
        }
        return found[0];
    }

    /** Waits for a message with this "action". */
    public static JSONObject received(WebView web, String action) {
        return received(web, m -> action.equals(m.optString("action")));
    }
}
