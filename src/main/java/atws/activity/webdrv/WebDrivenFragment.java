/*
 * Fragment base that inflates a web view layout, holds the web view and its loading views, and
 * hands page loading, messaging and handshake state to a WebAppProcessor. The processor type is
 * chosen by webappType: the default gives a plain WebAppProcessor, and any other type gives a
 * NoSsoWebAppSubscription. The subscription is located lazily through locateOrCreateSubscription
 * and cached. The handshake is sent through it only while the processor's handshake flag is
 * cleared, and loading new data clears that flag again.
 */
package atws.activity.webdrv;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import utils.AppLog;

import atws.activity.base.BaseFragment;
import atws.activity.webdrv.restapiwebapp.NoSsoWebAppSubscription;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.WebViewUtils;

import webapp.WebAppData;

/**
 * Base fragment which should implement behaviour for displaying WebDriven content inside some WebView.
 */
public abstract class WebDrivenFragment<T extends WebDrivenSubscription<?>> extends BaseFragment<T> implements WebDrivenContext, WebDrivenCallbacks {

    public static final boolean DEBUG_WEB_APPS = true;

    private ViewGroup m_contentView;
    private TextView m_loadingSign;
    private View m_loadingProgressBar;
    private TextView m_loadingText;
    private WebView m_webView;
    private WebDrivenSubscription m_subscription;

    /**
     * Initialised as a field, so webappType is called before subclass constructors run, and an
     * override must not rely on subclass fields.
     */
    private final WebAppProcessor m_webAppProcessor = createWebDrivenWebAppProcessor();

    /**
     * No setup happens at creation; views and the subscription are set up in onCreateViewGuarded.
     */
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * Delegate
     * @return the original URL of the web view, or null when there is no web view
     */
    public String webViewData() {
        return (m_webView != null) ? m_webView.getOriginalUrl() : null;
    }

    public void stopLoadingAnimation() {
        m_webAppProcessor.finishLoading();
    }

    /**
     * The default makes createWebDrivenWebAppProcessor build a plain WebAppProcessor; returning
     * another type selects NoSsoWebAppSubscription.
     */
    public WebAppProcessor.WebappType webappType() {
        return WebAppProcessor.WebappType.IServerWebapp;
    }

    public boolean pageLoaded() {
        return m_webAppProcessor.isFinished();
    }

    protected void setSubscription(T subscription) {
        m_subscription = subscription;
    }

    /**
     * getOrCreateSubscription calls this with null, so implementations must accept a null bundle.
     */
    protected abstract WebDrivenSubscription locateOrCreateSubscription(Bundle savedInstanceState);

    protected int getWebDrivenLayout() {
        return R.layout.web_driven_layout;
    }

    public boolean isZoomAllowed() {
        return false;
    }

    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resIdc = getWebDrivenLayout();
        Pair<Boolean, View> p = WebViewUtils.inflateWebView(inflater, resIdc);
        // A null support flag counts as false.
        boolean viewSupport = AppLog.booleanOrDefault(p.first, false);
        m_contentView = (ViewGroup) p.second;
        // Without web view support only the content view is kept, so webView() and the loading
        // views stay null and sendToWebApp and updateLoadingState skip their work.
        if (viewSupport) {
            m_webView = m_contentView.findViewById(R.id.tws_web_view);
            m_loadingSign = m_contentView.findViewById(R.id.loading_sign);
            m_loadingText = m_contentView.findViewById(R.id.loading_text);
            m_loadingProgressBar = m_contentView.findViewById(R.id.loading_progress);
            // Runs after the view fields are set, passing the saved state that
            // onSaveInstanceGuarded may have filled with the web view's state.
            m_webAppProcessor.initWebView(savedInstanceState);
        }
        // The subscription is created even when web view support is missing.
        m_subscription = getOrCreateSubscription();
        return m_contentView;
    }

    public WebAppProcessor createWebDrivenWebAppProcessor() {
        return (webappType() == WebAppProcessor.WebappType.IServerWebapp) ? new WebAppProcessor(this) : new NoSsoWebAppSubscription(this);
    }

    /**
     * Delegate
     */
    public void sendHandshakeIfNeeded() {
        // The handshake is sent and queued requests are flushed, in that order, only when
        // setHandshakeDone(true) returns false. This path reads the cached field, which
        // onCreateViewGuarded sets.
        if (!m_webAppProcessor.setHandshakeDone(true)) {
            m_subscription.sendHandshake();
            m_webAppProcessor.flushQueuedRequests();
        }
    }

    /**
     * Delegate
     */
    public boolean destroyed() {
        return isDestroyed();
    }

    public void unsubscribe() {
        // Clearing the flag makes the next sendHandshakeIfNeeded send a new handshake.
        m_webAppProcessor.setHandshakeDone(false);
    }

    /**
     * Returns the cached subscription, creating it when missing.
     */
    public BaseSubscription<?> getSubscription() {
        return getOrCreateSubscription();
    }

    /**
     * Returns the cached instance on later calls, including one set through setSubscription.
     */
    private WebDrivenSubscription getOrCreateSubscription() {
        if (m_subscription == null) {
            m_subscription = locateOrCreateSubscription(null);
        }
        return m_subscription;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        if (m_webView != null) {
            // The saved state returns as savedInstanceState in onCreateViewGuarded.
            m_webView.saveState(outState);
        }
    }

    /**
     * Delegate
     */
    public Activity activity() {
        return getActivity();
    }

    /**
     * Delegate
     */
    public WebView webView() {
        return m_webView;
    }

    /**
     * Delegate
     */
    public WebView renewWebView() {
        // A screen without a web view never gets one here.
        if (m_webView == null) {
            return null;
        }
        // Swaps the view inside the content view. The loading view fields keep their references,
        // and the processor is reinitialised with no saved state.
        m_webView = WebViewUtils.replaceWithGuardedWebView(m_contentView);
        m_webAppProcessor.initWebView((Bundle)null);
        return m_webView;
    }

    /**
     * Delegate
     */
    public WebDrivenSubscription subscription() {
        return getOrCreateSubscription();
    }

    /**
     * Delegate
     */
    public View contentView() {
        return m_contentView;
    }

    /**
     * Delegate
     */
    public TextView loadingSign() {
        return m_loadingSign;
    }

    /**
     * Delegate
     */
    public View loadingProgressBar() {
        return m_loadingProgressBar;
    }

    /**
     * Delegate
     */
    public TextView loadingText() {
        return m_loadingText;
    }

    /**
     * Delegate
     */
    public void loadWebViewData(WebAppData data) {
        // The flag is cleared before loading so the new page gets its own handshake.
        m_webAppProcessor.setHandshakeDone(false);
        m_webAppProcessor.loadWebApp(data);
    }

    /**
     * Delegate
     */
    public void sendToWebApp(final String message) {
        if (m_webView != null) {
            m_webAppProcessor.sendToWebApp(message);
        } else {
            // Without a web view the message is dropped and only logged.
            AppLog.error("WebDrivenFragment.sendToWebApp try to send message with no WEB view loaded. Message: " + message);
        }
    }

    public void onPageLoadingFinished() {
    }

    public void sendHttpResponseToWebApp(String response) { m_webAppProcessor.sendHttpResponse(response); }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Dialog id 128 is backed by the subscription's dialog. Dismissing it removes it from the
        // activity so the next request builds it again through this method; the activity check
        // covers a fragment that is no longer attached.
        if (id == 128) {
            Dialog dialog = m_subscription.getDialog();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.removeDialog(128);
                    }
                }
            });
            return dialog;
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    /**
     * The fragment serves as its own context.
     */
    public WebDrivenContext webDrivenContextProvider() {
        return this;
    }
}
