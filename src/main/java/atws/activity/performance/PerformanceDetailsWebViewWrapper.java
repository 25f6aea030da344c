/*
 * Hosts a web app inside the container of a given content view. The constructor inflates the web
 * view layout, and only when inflation reports success does it mark itself ready, cache the web
 * view and loading views, and build the message handler. That handler is a WebAppProcessor with
 * its queue off for IServerWebapp, otherwise a NoSsoWebAppSubscription, and the wrapper serves as
 * both its callbacks and its context. Loads and sends are dropped while not ready. A subscription
 * and a Reconnectable listener are set from outside, the subscription before sendHandshakeIfNeeded
 * runs, and each finished page load triggers the listener's reconnect until destroy clears it.
 */
package atws.activity.performance;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import utils.AppLog;

import webapp.WebAppData;

import atws.activity.webdrv.Reconnectable;
import atws.activity.webdrv.WebAppProcessor;
import atws.activity.webdrv.WebDrivenCallbacks;
import atws.activity.webdrv.WebDrivenContext;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activity.webdrv.restapiwebapp.NoSsoWebAppSubscription;
import atws.app.R;
import atws.shared.util.WebViewUtils;

public class PerformanceDetailsWebViewWrapper implements WebDrivenCallbacks, WebDrivenContext {
    private Activity m_hostActivity;

    private View m_contentView;
    private WebAppProcessor m_webAppHandler;
    private WebAppProcessor.WebappType m_webappType;
    /**
     * Reported through destroyed() once destroy has run.
     */
    private boolean m_destroyed;
    /**
     * True only when the web view was inflated; the load, send and web view queries check it.
     */
    private boolean m_ready;

    private WebView m_webView;
    private View m_loadingProgress;
    private TextView m_loadingSign;
    private TextView m_loadingText;

    private WebDrivenSubscription m_subscription;
    private Reconnectable listener;

    @Override
    public WebAppProcessor.WebappType webappType() {
        return m_webappType;
    }

    @Override
    public void onPageLoadingFinished() {
        if (listener != null) {
            listener.reconnect();
        }
    }

    public void setSubscription(WebDrivenSubscription action) {
        m_subscription = action;
    }

    public void setListener(Reconnectable listener) {
        this.listener = listener;
    }

    public PerformanceDetailsWebViewWrapper(View contentView, Activity activity) {
        this(contentView, activity, WebAppProcessor.WebappType.IServerWebapp);
    }

    public PerformanceDetailsWebViewWrapper(View contentView, Activity activity, WebAppProcessor.WebappType type) {
        m_contentView = contentView;

        FrameLayout containerFrameLayout = (FrameLayout) m_contentView.findViewById(R.id.web_driven_layout_container);

        m_ready = false;

        final Pair<Boolean, View> baseRes = WebViewUtils.inflateWebView(
                activity.getLayoutInflater(),
                R.layout.web_driven_layout,
                null,
                false,
                false
        );

        final View rootView = baseRes.second;

        // Applies only when the first value of the inflation result counts as true; otherwise the
        // web view, loading views, activity, type and handler stay null.
        if (AppLog.toBoolean(baseRes.first, false)) {
            m_ready = true;
            m_webView = (WebView) rootView.findViewById(R.id.tws_web_view);
            m_loadingSign = (TextView) rootView.findViewById(R.id.loading_sign);
            m_loadingText = (TextView) rootView.findViewById(R.id.loading_text);
            m_loadingProgress = rootView.findViewById(R.id.loading_progress);

            m_hostActivity = activity;

            m_webappType = type;
            m_webAppHandler = type == WebAppProcessor.WebappType.IServerWebapp
                    ? new WebAppProcessor(this) {
                @Override
                protected boolean isQueueEnabled() {
                    return false;
                }
            }
                    : new NoSsoWebAppSubscription(this);

            m_webAppHandler.initWebView(null);
        }

        // The inflated layout replaces whatever the container held, whether or not the web view is
        // usable.
        containerFrameLayout.removeAllViews();
        containerFrameLayout.addView(rootView);
    }

    public void destroy() {
        m_destroyed = true;
        listener = null;
    }

    @Override
    public void loadWebViewData(final WebAppData data) {
        if (m_ready) {
            // Null data or an empty URL only logs an error; when not ready, the call is silently
            // ignored.
            if (null != data && AppLog.isNotEmpty(data.getUrl())) {
                m_webAppHandler.loadWebApp(data);
            } else {
                AppLog.err(getClass().getSimpleName()
                        + "PerformanceDetailsWebViewWrapper.loadWebViewData failed data is null ");
            }
        }
    }

    @Override
    public void sendToWebApp(String message) {
        if (m_ready)
            m_webAppHandler.sendToWebApp(message);
    }

    @Override
    public void sendHttpResponseToWebApp(String httpResp) {
        if (m_ready)
            m_webAppHandler.sendHttpResponse(httpResp);
    }

    @Override
    public Resources getResources() {
        if (m_ready)
            return m_webView.getResources();
        // Null when not ready, since no web view was cached.
        return null;
    }

    @Override
    public String webViewData() {
        if (m_ready)
            return m_webView.getOriginalUrl();
        return null;
    }

    @Override
    public Activity activity() {
        return m_hostActivity;
    }

    @Override
    public WebView webView() {
        return m_webView;
    }

    @Override
    public WebView renewWebView() {
        // A missing web view means the wrapper never became ready, so there is nothing to replace.
        // Otherwise the replacement view is set up by the same handler.
        if (m_webView == null) {
            return null;
        }
        m_webView = WebViewUtils.replaceWithGuardedWebView(m_contentView);
        m_webAppHandler.initWebView(null);
        return m_webView;
    }

    @Override
    public WebDrivenSubscription subscription() {
        return m_subscription;
    }

    @Override
    public TextView loadingSign() {
        return m_loadingSign;
    }

    @Override
    public TextView loadingText() {
        return m_loadingText;
    }

    @Override
    public View loadingProgressBar() {
        return m_loadingProgress;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public void sendHandshakeIfNeeded() {
        // Sends unconditionally, so setSubscription must have been called first or this throws a
        // NullPointerException.
        m_subscription.sendHandshake();
    }

    @Override
    public void unsubscribe() {

    }

    @Override
    public boolean destroyed() {
        return m_destroyed;
    }

    @Override
    public boolean isZoomAllowed() {
        return false;
    }

    @Override
    public WebDrivenContext webDrivenContextProvider() {
        return this;
    }
}
