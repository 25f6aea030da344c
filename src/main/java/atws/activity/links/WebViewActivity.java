/*
 * Shows one web page in an embedded web view, with its URL, caption and options all taken from
 * intent extras. onCreateGuarded inflates the layout and, when inflation yields a web view, wires
 * progress, link and download handling onto it. It then reads the extras and loads the URL. The
 * URL, the external-browser flag and an optional serialized SSO callback are kept in fields so the
 * open-in-browser action built later by configItemsList can reuse them. Back presses step through
 * the page history first and leave the screen only when there is none.
 */
package atws.activity.links;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import callback.ActivityCallback;

import com.connection.util.StringUtils;

import atws.activity.base.BaseActivity;
import atws.activity.base.NavigationHost;
import atws.app.AppInstance;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.activity.config.ConfigItem;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.resources.ResourceStrings;
import atws.shared.sso.SsoAuthenticator;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.util.ViewUtils;
import atws.shared.util.WebViewUtils;

import java.util.ArrayList;
import java.util.List;

public class WebViewActivity extends BaseActivity implements NavigationHost, ConfigItemsHost {

    private ProgressBar m_progressBar;
    private GuardedWebView m_view;
    /**
     * Loaded on create, compared with the pending download URL, and opened externally when no SSO
     * callback is set.
     */
    private String m_url;
    /**
     * Defaults to true when the extra is absent; gates the open-in-browser menu entry.
     */
    private boolean m_allowNavigationToExternalBrowser;
    /**
     * Reset to null on each create and set only when the callback extra is present; when set,
     * open-in-browser runs it instead of opening m_url.
     */
    private ActivityCallback m_ssoAction;

    @Override
    protected boolean showNavMenu() {
        return AppInstance.instance().isNavMenuAvailable();
    }


    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // All web-view setup below depends on the boolean first element, so m_view and
        // m_progressBar stay null when it is false; later code null-checks m_view.
        Pair<Boolean, View> pair = WebViewUtils.inflateWebView(getLayoutInflater(), isMarketBrief() ? R.layout.guarded_webview_activity : R.layout.tws_webview_activity);
        setContentView(pair.second);
        View navView = getTwsToolbar().getNavigationView();
        TextView titleView = (TextView) getTwsToolbar().getTitleView();
        if (pair.first) {
            m_progressBar = (ProgressBar) findViewById(R.id.header_ProgressBar);
            m_view = (GuardedWebView) findViewById(R.id.tws_web_view);

            m_view.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // The bar is hidden once loading completes: at 40 it shows 40, and at 100 it
                    // is hidden.
                    ConfigItemsHelper.setVisible(m_progressBar, progress < 100);
                    m_progressBar.setProgress(progress);
                }
            });

            m_view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Callback URLs go to the SSO handler and the view is told not to load them;
                    // every other URL loads in place.
                    boolean isSsoLink = ActivityCallback.isCallbackUrl(url);
                    if (isSsoLink) {
                        SsoAuthenticator.handleSsoLink(view.getContext(), url);
                        return true;
                    }

                    return false;
                }
            });

            m_view.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                        long contentLength) {
                    // close this screen if it was opened for the pending download
                    if (StringUtils.isEqual(ViewUtils.pendingDownloadUrl, m_url)) {
                        // Clearing the shared pending URL stops the same comparison from matching
                        // again, and the download still starts below with this activity as
                        // context.
                        ViewUtils.pendingDownloadUrl = null;
                        finish();
                    }
                    ViewUtils.startDownload(WebViewActivity.this, url);
                }
            });

            WebSettings settings = m_view.getSettings();
            // Pages are always fetched fresh rather than from the cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // Market-brief pages get JavaScript, and internal pages get JavaScript plus DOM
            // storage; other pages keep the view's default settings.
            if (isMarketBrief()) {
                settings.setJavaScriptEnabled(true);
            }

            if (isShowInternal()) {
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
            }
        }

        // The toolbar navigation icon skips the web history and leaves the screen directly, unlike
        // the back key.
        navView.setOnClickListener(e -> handleOnBackPressed());

        m_ssoAction = null;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                m_allowNavigationToExternalBrowser = bundle.getBoolean("atws.activity.allow.navigation.to.external.browser", true);

                titleView.setText(bundle.getCharSequence("atws.activity.links.webviewCaption"));
                m_url = bundle.getString("atws.activity.links.webviewUrl");
                // With no inflated web view only the URL is stored, which the browser action can
                // still use.
                if (m_view != null) {
                    m_view.loadUrl(m_url);
                }

                if (bundle.containsKey("atws.activity.links.webview.callback")) {
                    m_ssoAction = (ActivityCallback) bundle.getSerializable("atws.activity.links.webview.callback");
                }
            }
        }

    }

    @Override
    public List<ConfigItem<?>> configItemsList() {
        List<ConfigItem<?>> list = new ArrayList<ConfigItem<?>>();

        // Without the flag the list is empty and no menu entry appears.
        if (m_allowNavigationToExternalBrowser) {
            Runnable r = () -> {
                // With an SSO callback the action is started and this screen closes; otherwise
                // m_url opens outside the app and the screen stays open.
                if (m_ssoAction != null) {
                    SsoAuthenticator.startAction(m_ssoAction, false);
                    moveVideoTaskToFrontIfNeeded();
                    finish();
                } else {
                    AppInstance.instance().openUrl(m_url, false);
                }
            };
            list.add(new ConfigItem<>(ResourceStrings.getString(R.string.OPEN_IN_BROWSER), ConfigItem.Kind.ACTION, r, null, "OpenInBrowser"));
        }

        return list;
    }

    @Override
    public void navigateAway(Runnable runnable) {
        // Nothing holds back leaving this screen, so the navigation runs at once.
        runnable.run();
    }

    private boolean isMarketBrief() {
        return getBooleanFromIntentExtras("Research");
    }

    private boolean isShowInternal() {
        return getBooleanFromIntentExtras("showInternal");
    }

    /**
     * A missing intent, missing extras or a missing key all read as false.
     */
    private boolean getBooleanFromIntentExtras(String key) {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                return bundle.getBoolean(key);
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // Stays on the screen while the page has history, e.g. after following two links, two
        // presses go back before the screen closes.
        if ((m_view != null) && m_view.canGoBack()) {
            m_view.goBack();
        } else {
            handleOnBackPressed();
        }
    }

    private void handleOnBackPressed() {
        // Both back paths end here, so the video task check runs whenever the screen itself is
        // left.
        super.onBackPressed();
        moveVideoTaskToFrontIfNeeded();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public boolean allowAsyncDialogRecreate() {
        return false;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }
}
