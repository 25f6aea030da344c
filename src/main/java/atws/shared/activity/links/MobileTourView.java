/*
 * Builds the screen that shows the mobile tour. createView inflates the tour layout and sets it as
 * the activity content. If inflation throws, it shows a fallback layout whose button opens the app
 * market page for the system web view package instead. For the tour layout it enables JavaScript,
 * prefers cached content, sets a formatted title in release builds, and wires the close icon to
 * the caller's handler. It then gives the web view to a MobileTourLink, which loads the URL;
 * saveState forwards to that link, so it saves only after the web view was set up.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import utils.AppLog;

import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.AppResources.StringKey;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.ui.component.CloseIcon;
import atws.shared.ui.component.TwsWebView;
import atws.shared.util.ViewUtils;

import java.util.Arrays;
import java.util.List;

import app.control.Control;

import text.TemplateFormatter;

public class MobileTourView {
    /**
     * Language codes for which MobileTourLink adds a language parameter; any other language,
     * English included, gets the URL without one.
     */
    private static final List<String> supportedLanguages = Arrays.asList("de", "fr", "es", "it", "zh", "ja", "ru");
    private MobileTourLink tourLink;

    public static boolean isSupportedLanguage(String aLang) {
        return supportedLanguages.contains(aLang);
    }

    public View createView(final Activity activity, final Runnable onCloseHandler, LayoutInflater layoutInflater, final Bundle savedInstanceState) {
        boolean webViewInstantiated = false;
        View webViewLayout;
        // A failed inflation counts as the web view being unavailable: the flag stays false and
        // the no-webview layout is shown instead.
        try {
            webViewLayout = layoutInflater.inflate(LayoutIds.mobile_tour, null);
            webViewInstantiated = true;
        } catch (Exception e) {
            AppLog.logException("Unable to initialize webview", e);
            webViewLayout = layoutInflater.inflate(LayoutIds.no_webview, null);
            final Button button = (Button) webViewLayout.findViewById(IdRes.install_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = ViewUtils.marketUrl("com.google.android.webview");
                    // marketUrl may return null; then nothing opens and only a warning is logged.
                    if (url != null) {
                        AppHolder.instance().getLinkOpener().openUrl(url, false);
                    } else {
                        AppLog.warn("Unable to open app market! " + url);
                    }
                }
            });
        }
        activity.setContentView(webViewLayout);

        if (webViewInstantiated) {
            final TwsWebView webView = (TwsWebView) webViewLayout.findViewById(IdRes.tourWebView);
            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            // Cached resources are used even when stale; the network is used only for what is not
            // cached.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // Only release builds replace the title with the formatted template, and the title
            // view may be missing from the layout.
            if (Control.isReleaseBuild()) {
                String title = ResourceStrings.getString(StringKey.MOBILE_TOUR_TITLE);
                title = TemplateFormatter.format(title, new String[]{"Sample Trader"});
                final TextView textView = (TextView) webViewLayout.findViewById(IdRes.titleTextView);
                if (textView != null) {
                    textView.setText(title);
                }
            }

            ((CloseIcon) webViewLayout.findViewById(IdRes.tourCloseIcon)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close handler runs on the UI thread of the activity passed to
                    // createView.
                    activity.runOnUiThread(onCloseHandler);
                }
            });
            // Created last, once the web view is configured, because its constructor already posts
            // a load or starts a link request.
            tourLink = new MobileTourLink(savedInstanceState, webView);
        }
        return webViewLayout;
    }

    public void saveState(Bundle args) {
        if (tourLink != null && args != null) {
            tourLink.saveState(args);
        }
    }
}
