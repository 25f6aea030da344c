/*
 * A WebView that catches exceptions thrown during touch and key dispatch and during destroy, and
 * logs them instead of letting them propagate. Each instance applies the locale, installs a client
 * that loads links inside the view, and is counted. Key-up events are forwarded as characters to
 * KeyDispatcher unless ViewUtils.handleKeyEvents is set. Static helpers enable file-scheme
 * cookies, recording success in cookiesAccepted, and attach a download listener. A debug-only
 * setting makes construction and enableFileCookies throw.
 */
package atws.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import atws.activity.base.KeyDispatcher;
import atws.shared.activity.login.LanguageManager;
import atws.shared.persistent.PersistentSettings;
import atws.shared.util.ViewUtils;
import app.control.Control;
import utils.AppLog;
import common.FeatureSetting;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * WebView which guards against failures while dispatching events and destroying.
 */
public class GuardedWebView extends WebView {

    /**
     * False until enableFileCookies succeeds, and reset to false when it fails.
     */
    private static boolean cookiesAccepted;

    public static boolean isCookieSupported() {
        return cookiesAccepted;
    }

    /**
     * for testing purposes
     **/
    public static boolean webViewFailureSimulated = FeatureSetting.isDebug() && PersistentSettings.instance.isWebViewFailureSimulated();
    /**
     * Shared by all instances; incremented in setup and decremented in finalize, so it counts
     * instances not yet garbage collected.
     */
    private static AtomicInteger instanceCount = new AtomicInteger(0);

    public GuardedWebView(Context context) {
        super(context);
        setup();
    }

    public GuardedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        LanguageManager.applyLocaleOnStart(getContext());
        setWebViewClient(new UrlLoadingClient());

        trackInstance(true);
        if (GuardedWebView.webViewFailureSimulated) {
            // Thrown after the instance has been counted.
            throw new AndroidRuntimeException("simulated webview failure");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stays false when dispatch throws, so a failed event is reported as unhandled.
        boolean handled = false;
        try {
            handled = super.dispatchTouchEvent(event);
        } catch (Exception e) {
            AppLog.error("Failed dispatchTouchEvent: " + e, e);
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        try {
            handled = super.dispatchKeyEvent(event);

            // Only key-up events go on to character forwarding; other actions return the dispatch
            // result.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return handled;
            }

            if (ViewUtils.handleKeyEvents) {
                return handled;
            }

            // get the activity from this view
            Activity activity = ViewUtils.getActivity(getContext());

            if (activity != null) {
                int unicodeChar = event.getUnicodeChar();

                KeyDispatcher.getInstance().dispatchChar((char)unicodeChar, activity);
            }
        } catch (Exception e) {
            AppLog.error("Failed dispatchKeyEvent: " + e, e);
        }
        return handled;
    }

    /**
     * Load the given url.
     *
     * @param url url to load
     */
    public void loadUrl(String url) {
        // Uses the URL itself as the log description; loadUrlLogged lets callers pass a different
        // one.
        logCookies(url, url);
        super.loadUrl(url);
    }

    /**
     * Load the given url.
     *
     * @param url          url to load
     * @param logDescrption url description to use while logging.
     */
    public void loadUrlLogged(String url, String logDescrption) {
        logCookies(url, logDescrption);
        super.loadUrl(url);
    }

    /**
     * Log cookies corresponding to passed in url.
     *
     * @param url             url to use.
     * @param urlDescrtiption url description to use while logging.
     */
    protected void logCookies(String url, String urlDescrtiption) {
        // Logging happens only when the read-only state enables cookie logging.
        if (!Control.getInstance().getReadOnlyState().isLoggingCookiesEnabled()) {
            return;
        }
        if (AppLog.isNotEmpty(url)) {
            CookieManager cm = CookieManager.getInstance();
            String cookies = cm.getCookie(url);

            String logStrPart = AppLog.isEmpty(cookies) ? "no cookies have been set." : cookies;
            String msg = "Cookies of URL(" + urlDescrtiption + "): " + logStrPart;

            AppLog.info(msg, true);
        }
    }

    protected void finalize() throws Throwable {
        trackInstance(false);
        super.finalize();
    }

    /**
     * Track (and report) webviews instances.
     *
     * @param addFlag true when an instance is created, false when it is finalized
     */
    private void trackInstance(boolean addFlag) {
        final int instances = addFlag ? instanceCount.incrementAndGet() : instanceCount.decrementAndGet();
        // Logs only on creation past five. Example: the sixth live instance logs "has 6
        // instances".
        if (addFlag && instances > 5) {
            AppLog.debug("TwsWebView has " + instances + " instances");
        }
    }

    private static class UrlLoadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // Returning true keeps navigation in this view; when v is a GuardedWebView, loadUrl
            // also logs cookies.
            v.loadUrl(url);
            return true;
        }
    }

    /**
     * Provide safe destroy for WebView.
     */
    @Override
    public void destroy() {
        try {
            // Detaches the chrome client and child views before the base destroy; any failure is
            // logged.
            setWebChromeClient(null);
            removeAllViews();

            destroyDrawingCache();

            super.destroy();
        } catch (Exception e) {
            AppLog.error("Failed to destroy TwsWebView: " + e, e);
        }
    }


    /**
     * Registers listener which will start downloads.
     *
     * @param ctx where listener is attached
     */
    public static void attachDownloadListener(final Context ctx, WebView v) {
        // Static, so it works for any WebView; each download URL goes to ViewUtils.startDownload
        // with the given context.
        v.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                ViewUtils.startDownload(ctx, url);
            }
        });
    }

    /**
     * Lets the cookie manager accept cookies for file scheme URLs and remembers whether that succeeded.
     */
    public static void enableFileCookies() {
        try {
            if (webViewFailureSimulated) {
                throw new AndroidRuntimeException("simulated webview failure");
            }

            CookieManager.setAcceptFileSchemeCookies(true);
            cookiesAccepted = true;
        } catch (Throwable e) {
            cookiesAccepted = false;
            String msg = "WebView is not available, CookieManager couldn't be set to accept FileSchemeCookies." +
                    " Web Apps will fail to load.";
            AppLog.warning(msg);
        }
    }
}
