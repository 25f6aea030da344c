/*
 * Hosts a web app inside a WebView and carries messages both ways between the page and the native
 * app. initWebView sets up the view, registers this object as the JavaScript interface "native",
 * and starts a dot animation on the loading sign that stops once finishLoading marks the page
 * loaded. loadWebApp chooses or renews the WebView and loads the URL on the UI thread. When a page
 * finishes, the view client injects the bridge functions and then asks the host to send its
 * handshake. Page messages that arrive before handshakeDone is true are held in queuedRequests
 * under a lock on handshakeDone, and flushQueuedRequests later passes them to the host's
 * subscription.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import utils.AppLog;

import app.control.Control;
import atws.app.R;
import webapp.WebAppLoadInfo;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.component.TwsWebView;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebAppProcessor {
    // Flag that indicates that the application is loaded
    private boolean finished = false;

    /**
     * Reposts itself every 300 ms until the page is loaded or the host is destroyed, so the sign
     * cycles "", ".", "..", "..." and back to "".
     */
    private final Runnable loadingAnimator = new Runnable() {
        @Override
        public void run() {
            if (finished || host.destroyed()) {
                return;
            }

            TextView loadingSign = host.loadingSign();
            CharSequence loadingText = loadingSign.getText();
            // Worked case: text ".." has length 2, which is below 3, so it becomes "..."; on the
            // next tick the length is 3, so it resets to "".
            loadingText = loadingText.length() < 3 ? "" + loadingText + "." : "";

            loadingSign.setText(loadingText);
            loadingSign.postDelayed(loadingAnimator, 300);
        }
    };
    /**
     * Starts false when queueing is on, so page messages are buffered until
     * setHandshakeDone(true). isQueueEnabled is called here, during field initialization, so an
     * override runs before the subclass's own fields are set.
     */
    private final AtomicBoolean handshakeDone = new AtomicBoolean(!isQueueEnabled());
    // buffer for web app messages (sent by sendToNativeApp) that arrived before the handshake
    private final List<String> queuedRequests = new ArrayList<>();

    protected final WebDrivenContext host;

    // primary build-constructor of the class
    public WebAppProcessor(WebDrivenContext host) {
        this.host = host;
    }

    /**
     * Returns the previous value, so a caller can tell whether this call changed it. Buffered
     * messages are dispatched only when flushQueuedRequests runs after the flag is true.
     */
    boolean setHandshakeDone(boolean value) {
        return handshakeDone.getAndSet(value);
    }

    // GETTERS

    /**
     * Returns flag that indicates that the application is loaded
     */
    public boolean isFinished() {
        return finished;
    }

    protected void resetFinished() {
        finished = false;
    }

    /**
     * Returns early without starting the animator when the host has no WebView. savedInstanceState
     * restores the WebView's own saved state, such as its history.
     */
    public void initWebView(Bundle savedInstanceState) {
        final WebView web = host.webView();
        if (web == null) {
            return;
        }
        host.loadingSign().postDelayed(loadingAnimator, 300);
        final WebSettings webSettings = web.getSettings();
        configureSettings(webSettings);
        web.setWebViewClient(createWebViewClient());
        web.setWebChromeClient(createChromeClient());
        // The name "native" must match the object that the scripts injected in onPageFinished
        // call.
        web.addJavascriptInterface(this, "native");

        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        }

        // Paints the view with the theme's window background so no other color shows before the
        // page draws.
        web.setBackgroundColor(ViewUtils.getThemeColor(host.contentView(), android.R.attr.windowBackground));
    }

    protected WebViewClient createWebViewClient() {
        return new WebAppViewClient(host);
    }

    protected void configureSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


        // Divides the dimension by the screen density and truncates it with the int cast; for
        // example, 32 at density 2.0 gives a default font size of 16.
        webSettings.setDefaultFontSize((int) (ResourceStrings.getDimension(R.dimen.cd_research_default) / ViewUtils.getDensity()));

        if (host.isZoomAllowed()) {
            enableZoom(webSettings);
        }
    }

    // Forwards WebView console messages to the app log
    public WebChromeClient createChromeClient() {
        // Logs every console message with a "JBC:" prefix and the script line, mapping each of the
        // five message levels to the matching log call. Returning true tells the WebView the
        // message has been handled.
        return new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = String.format("JBC: %s line=%s", consoleMessage.message(), consoleMessage.lineNumber());
                switch (consoleMessage.messageLevel()) {
                    case ERROR:
                        AppLog.err(message);
                        break;
                    case DEBUG:
                        AppLog.debug(message);
                        break;
                    case LOG:
                        AppLog.log(message, true);
                        break;
                    case WARNING:
                        AppLog.warning(message);
                        break;
                    case TIP:
                        AppLog.info(message);
                        break;
                }

                return true;
            }
        };
    }

    /**
     * The WebView is renewed only when load info is present and asks for it. The renewal happens
     * before the activity is checked for null. Null load info, or a URL that AppLog.isNotNull
     * rejects, shows the failure toast and closes the activity instead of loading.
     */
    public void loadWebApp(final WebAppLoadInfo webAppLoadInfo) {
        final Activity a = host.activity();
        final WebView web;
        if (webAppLoadInfo != null && webAppLoadInfo.isRenewRequired()) {
            web = host.renewWebView();
        } else {
            web = host.webView();
        }
        if (a == null || web == null) {
            return;
        }

        if (webAppLoadInfo == null || !AppLog.isNotNull(webAppLoadInfo.getUrl())) {
            a.runOnUiThread(() -> showLoadFailure(a));
        } else {
            a.runOnUiThread(() -> loadWebAppInView(web, webAppLoadInfo));
        }
    }

    private void loadWebAppInView(WebView web, final WebAppLoadInfo webAppLoadInfo) {
        loadWebViewData(web, webAppLoadInfo);
    }

    /**
     * Closes the activity, so a failed load ends the screen rather than leaving an empty page.
     */
    private static void showLoadFailure(Activity a) {
        Toast.makeText(a, R.string.WEB_APP_LOADING_FAILED, Toast.LENGTH_SHORT).show();
        a.finish();
        AppLog.log("WebDrivenWebAppProcessor.loadWebViewData Web app not loaded, url is null", true);
    }

    /**
     * Loads only when needed: for an IServerWebapp whose handshake is not yet done, when a renewal
     * is requested, or when the URL differs from the current one. A RestApiWebapp that asks for
     * the same URL again without renewal is left as it is.
     */
    protected void loadWebViewData(WebView web, final WebAppLoadInfo webAppLoadInfo) {
        final String currentUrl = web.getUrl();
        final String newUrl = webAppLoadInfo.getUrl();
        if ((this.host.webappType() == WebappType.IServerWebapp && !this.handshakeDone.get()) || webAppLoadInfo.isRenewRequired() || !AppLog.areEqual(currentUrl, newUrl)) {
            if (this.host.webappType() == WebappType.IServerWebapp && TwsWebView.supportsThemes()) {
                // The theme cookie is set before loadUrl so that the page request carries it.
                CookieManager.getInstance().setCookie(newUrl, "IB_THEME=" + ViewUtils.themeName());
            }
            // Clearing the flag lets finishLoading show the view and notify the host again for
            // this new load.
            resetFinished();

            // The processed form is used only for logging; the raw URL is what actually loads.
            final String processedUrl = processUrl(newUrl);
            if (web instanceof GuardedWebView) {
                ((GuardedWebView) web).loadUrlLogged(newUrl, processedUrl);
            } else {
                web.loadUrl(newUrl);
            }

            AppLog.log("WebDrivenWebAppProcessor.loadWebViewData Web app loaded. URL = " + processedUrl, true);
        }
    }

    /**
     * Ignores null data. The data is pasted into the script as it stands, so it must already be a
     * valid JavaScript argument such as JSON text. The data is dropped without a log entry when
     * there is no activity or WebView, or when the view is not attached to a window.
     */
    public void sendToWebApp(String processedData) {
        if (processedData == null) {
            return;
        }
        if (Control.isDemoMode()) {
            AppLog.log("WebDrivenWebAppProcessor.sendToWebApp processedData: " + processedData, true);
        }

        final String strData = "javascript:sendToWebApp(" + processedData + ")";
        final Activity activity = host.activity();
        final WebView webView = host.webView();
        if (activity != null && webView != null && webView.isAttachedToWindow()) {
            activity.runOnUiThread(() -> evaluateSendToWebApp(webView, strData, processedData));
        }
    }

    private void evaluateSendToWebApp(WebView webView, String strData, String processedData) {
        webView.evaluateJavascript(strData, createJsCallback(processedData));
    }

    /**
     * Idempotent: only the first call after resetFinished shows the view. It is reached from
     * onPageFinished and from the result of each sendToWebApp script.
     */
    public void finishLoading() {
        if (!finished) {
            finished = true;
            showWebView();
        }
    }

    /**
     * Make the web view component visible, make sign invisible
     */
    protected void showWebView() {
        // Each widget is hidden before the host is told that loading finished.
        final WebView webView = host.webView();
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        host.loadingSign().setVisibility(View.GONE);
        host.loadingText().setVisibility(View.GONE);
        final View loadingProgressBar = host.loadingProgressBar();
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }
        host.onPageLoadingFinished();
    }

    /**
     * The script's result value is ignored; the callback only logs the data in demo mode and ends
     * the loading state.
     */
    protected ValueCallback<String> createJsCallback(final String data) {
        return result -> onSendResult(data, result);
    }

    private void onSendResult(String data, String result) {
        if (Control.isDemoMode()) {
            AppLog.log("sendToWebApp; data = " + data, true);
        }
        finishLoading();
    }

    /**
     * Unlike sendToWebApp, it does not check that the view is attached and passes no result
     * callback, so it never ends the loading state.
     */
    public void sendHttpResponse(String data) {
        if (data == null) {
            return;
        }

        final String script = "javascript:nativeHttpResponse(" + data + ")";
        final Activity activity = host.activity();
        final WebView webView = host.webView();
        if (activity != null && webView != null) {
            activity.runOnUiThread(() -> evaluateJs(webView, script));
        }
    }

    private static void evaluateJs(WebView webView, String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * Called by the page through the "native" interface on a WebView thread, not on the UI thread.
     * Null input is replaced with a marker string so that the subscription still receives a
     * message.
     */
    @JavascriptInterface
    public void sendToNativeApp(String rawData) {
        if (rawData == null) {
            rawData = "data is null";
        }

        if (Control.isDemoMode()) {
            AppLog.log("WebDrivenWebAppProcessor.sendToNativeApp rawData: " + rawData, true);
        }

        if (isQueueEnabled()) {
            // Checking the flag and adding to the queue under the same lock that
            // flushQueuedRequests uses means no message can be added after the flush has copied
            // the queue.
            synchronized (handshakeDone) {
                if (!handshakeDone.get()) {
                    queuedRequests.add(rawData);
                    AppLog.log("sendToNativeApp request queued", true);
                    return;
                }
            }
        }
        dispatchToSubscription(rawData);
        AppLog.log("sendToNativeApp", true);
    }

    /**
     * When there is no subscription, the message is logged as an error and lost.
     */
    private void dispatchToSubscription(String querySource) {
        WebDrivenSubscription s = host.subscription();
        if (s != null) {
            s.processWebAppMessage(querySource);
        } else {
            AppLog.err("WebDrivenWebAppProcessor.sendToNativeApp failed due null subscription");
        }
    }

    /**
     * Not queued behind the handshake, unlike sendToNativeApp; null messages are ignored.
     */
    @JavascriptInterface
    public void nativeHttpRequest(String message) {
        if (message == null) {
            return;
        }
        final WebDrivenSubscription s = host.subscription();
        if (s != null) {
            s.sendHttpRequest(message);
        } else {
            AppLog.err("WebDrivenWebAppProcessor.nativeHttpRequest failed due null subscription");
        }
    }

    /**
     * Does nothing until the handshake flag is true, and then keeps the queue. Otherwise it copies
     * and clears the queue under the lock, then dispatches outside the lock in arrival order, so
     * later page messages go straight to dispatch without waiting.
     */
    void flushQueuedRequests() {
        List<String> backup = null;
        synchronized (handshakeDone) {
            if (handshakeDone.get()) {
                AppLog.log("onHandshakeSent, flushing queuedRequests size=" + queuedRequests.size(), true);
                backup = new ArrayList<>(queuedRequests);
                queuedRequests.clear();
            }
        }
        if (backup != null) {
            for (String request : backup) {
                dispatchToSubscription(request);
            }
        }
    }

    /**
     * Turns on pinch zoom without showing the on-screen zoom buttons.
     */
    protected void enableZoom(WebSettings webSettings) {
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
    }

    /**
     * Used only to build log text, never to build the URL that is loaded.
     */
    protected String processUrl(String url) {
        return ViewUtils.urlForLogging(url);
    }

    /**
     * Returning false makes handshakeDone start true, so page messages are dispatched at once.
     */
    protected boolean isQueueEnabled() {
        return true;
    }

    // NESTED CLASSES

    public enum WebappType {
        /**
         * For this type, a theme cookie is sent and the page keeps reloading on request until the
         * handshake is done.
         */
        IServerWebapp,
        RestApiWebapp
    }

    /**
     * An inner class, so it calls the outer processor's processUrl and finishLoading.
     */
    public class WebAppViewClient extends WebViewClient {

        private final WebDrivenContext host;

        public WebAppViewClient(WebDrivenContext host) {
            this.host = host;
        }

        /**
         * Injects the bridge as a chain: the first script defines sendToNativeApp and
         * window.$app.option, its callback injects nativeHttpRequest, and that script's callback
         * asks the host for the handshake. finishLoading runs at once and does not wait for the
         * chain.
         */
        @Override
        public void onPageFinished(final WebView view, final String url) {
            AppLog.info("WebDrivenWebAppProcessor.BaseWebViewClient.onPageFinished URL: " + processUrl(url));
            super.onPageFinished(view, url);
            final WebView webView = host.webView();
            // %b writes the setting as true or false; "window.$app || {}" keeps any existing $app
            // object.
            webView.evaluateJavascript(String.format("javascript:function sendToNativeApp(data) { native.sendToNativeApp(JSON.stringify(data)); } window.$app = window.$app || {}; window.$app.option = { traditionalChineseColors: %b };",
                    PersistentSettings.instance.useTraditionalChineseColors()), result -> injectNativeHttpRequest(webView, result));

            finishLoading();
        }

        private void injectNativeHttpRequest(WebView webView, String result) {
            webView.evaluateJavascript("javascript:function nativeHttpRequest(data) { native.nativeHttpRequest(JSON.stringify(data)); }",
                    this::sendHandshakeOnScript);
        }

        private void sendHandshakeOnScript(String result) {
            host.sendHandshakeIfNeeded();
        }

        /**
         * http and https links stay in the WebView. Any other scheme is handed to
         * ViewUtils.openUri, whose result decides whether the WebView skips the load. Without an
         * activity, the default handling applies.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Activity a = host.activity();
            if (a != null) {
                final Uri url = request.getUrl();
                final String urlScheme = url.getScheme();
                if (AppLog.areEqual("http", urlScheme) || AppLog.areEqual("https", urlScheme)) {
                    return false; // use default http(s) processing
                } else {
                    if (AppLog.isInfoEnabled()) {
                        String url2 = request.getUrl().toString();
                        AppLog.info("RestWebAppProcessor.RestWebAppWebViewClient.shouldOverrideUrlLoading: request " + processUrl(url2) + " overridden");
                    }
                    return ViewUtils.openUri(a, url);
                }
            } else {
                AppLog.err("RestWebAppProcessor.RestWebAppWebViewClient.shouldOverrideUrlLoading: can't get activity to start dialer");
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }
}
