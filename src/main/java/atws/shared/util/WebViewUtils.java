/*
 * Helpers for showing HTML in Android web views. inflateWebView falls back to a placeholder layout
 * when no web view can be used. replaceWithGuardedWebView swaps an inflated WebView for a
 * GuardedWebView. The string helpers build a style block from the current theme colours, mark the
 * page right-to-left, and splice content into the head of an HTML string. injectThemeCss chains
 * createThemeCss into injectHead.
 */
package atws.shared.util;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import colors.ColorHex;

import utils.AppLog;

import atws.shared.AppResources;

import atws.shared.app.AppHolder;

import atws.shared.ui.component.GuardedWebView;

import java.util.AbstractMap;
import java.util.Map;

public class WebViewUtils {
    /**
     * Opens the app store page for the system WebView package; this is the click action of the
     * placeholder's install button.
     */
    private static void onInstallClick(View view) {
        String packageName = ViewUtils.getAppStoreLink("com.google.android.webview");
        AppHolder.instance().openUrl(packageName, false);
    }

    public static Pair<Boolean, View> inflateWebView(LayoutInflater inflater, int layoutResourceId) {
        return inflateWebView(inflater, layoutResourceId, null, false);
    }

    public static Pair<Boolean, View> inflateWebView(LayoutInflater inflater, int layoutResourceId, ViewGroup parent, boolean attachToRoot) {
        return inflateWebView(inflater, layoutResourceId, parent, attachToRoot, true);
    }

    /**
     * Returns a pair whose first value is true only when the requested layout inflated without
     * throwing. The second value is the inflated view, or the placeholder layout when that value
     * is false.
     */
    public static Pair<Boolean, View> inflateWebView(LayoutInflater inflater, int layoutResourceId, ViewGroup parent, boolean attachToRoot, boolean showInstallButton) {
        View view = null;
        boolean hasWebView = false;

        // When cookies are not supported, the requested layout is never tried, so the placeholder
        // is used directly.
        if (GuardedWebView.isCookieSupported()) {
            // Inflation failures of any kind, including errors, are caught so that a missing or
            // broken WebView leads to the placeholder rather than a crash.
            try {
                view = inflater.inflate(layoutResourceId, parent, attachToRoot);
                hasWebView = true;
            } catch (Throwable tr) {
                // The full throwable is logged only when debug logging is on; otherwise only the
                // message is logged.
                if (AppLog.isDebugEnabled()) {
                    AppLog.err("Unable to initialize webview", tr);
                } else {
                    AppLog.log("Unable to initialize webview");
                }
            }
        }

        if (!hasWebView) {
            view = inflater.inflate(AppResources.LayoutIds.no_webview, parent, attachToRoot);
            Button btnInstall = (Button) view.findViewById(AppResources.IdRes.install_button);
            // A listener is attached only when the button should show; otherwise the button is
            // hidden and has no listener.
            if (showInstallButton) {
                btnInstall.setOnClickListener(v -> onInstallClick(v));
            } else {
                ViewUtils.setVisible(btnInstall, showInstallButton);
            }
        }

        return Pair.create(hasWebView, view);
    }

    /**
     * Replaces the web view inside the container with a GuardedWebView.
     *
     * @param logContainer view holding the web view
     * @return the new web view, or null if GuardedWebView is not supported
     */
    public static WebView replaceWithGuardedWebView(View logContainer) {
        WebView result = null;
        // The new view is a child of the old view's parent, reuses its id, fills it with
        // MATCH_PARENT layout params and takes its visibility. Because addView is called without
        // an index, it becomes the parent's last child.
        if (GuardedWebView.isCookieSupported()) {
            WebView webView = (WebView) logContainer.findViewById(AppResources.IdRes.tws_web_view);
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            WebView guardedWebView = new GuardedWebView(logContainer.getContext());
            guardedWebView.setId(AppResources.IdRes.tws_web_view);
            parent.addView(guardedWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The old view is already detached at this point. A failure while destroying it is
            // logged and does not stop the new view from being returned.
            try {
                webView.destroy();
            } catch (Throwable t) {
                AppLog.err("Failed to destroy", t);
            }
            guardedWebView.setVisibility(webView.getVisibility());
            result = guardedWebView;
        }
        return result;
    }

    /**
     * Wraps each key/value pair as a selector and declaration block inside one style element, in
     * argument order. For example, ("body", "color:#000;") gives
     * "<style>body{color:#000;}</style>". With no arguments it gives "<style></style>".
     */
    public static String buildCss(Map.Entry<String, String>... cssRules) {
        StringBuilder sb = new StringBuilder();
        sb.append("<style>");

        for (Map.Entry<String, String> cssRule : cssRules) {
            sb.append(cssRule.getKey()).append('{').append(cssRule.getValue()).append('}');
        }
        sb.append("</style>");
        return sb.toString();
    }

    public static String createThemeCss(Context context) {
        // Resolves the window background, primary text colour and link colour from the context's
        // theme, and turns each one into a hex string for the CSS.
        String bgColor = ColorHex.toHex(ViewUtils.resolveThemeColor(context, android.R.attr.windowBackground));
        String textColor = ColorHex.toHex(ViewUtils.resolveThemeColor(context, AppResources.ColorRes.primary_text));
        String linkColor = ColorHex.toHex(ViewUtils.resolveThemeColor(context, AppResources.ColorRes.link_blue));
        return buildCss(new AbstractMap.SimpleImmutableEntry<>("body", "color:" + textColor + ";background-color:" + bgColor + ";"),
                new AbstractMap.SimpleImmutableEntry<>("a:link", "color:" + linkColor + ";"));

    }

    /**
     * Only acts when the UI is right-to-left. It replaces the first exact "<html>" tag with one
     * carrying dir="rtl". A tag with attributes or in other letter case is not matched, and the
     * string is then returned unchanged.
     */
    public static String applyRtl(String where) {
        if (ViewUtils.isRtl()) {
            int i = where.indexOf("<html>");
            if (i >= 0) {
                StringBuilder ret = new StringBuilder(where.substring(0, i));
                ret.append("<html dir=\"rtl\">");
                // The offset 6 is the length of "<html>", so the original opening tag is skipped.
                ret.append(where.substring(i + 6));
                where = ret.toString();
            }
        }
        return where;
    }

    /**
     * Inserts part into html right after <head> tag.
     *
     * @param part part to inject
     */
    public static String injectHead(String html, String part) {
        StringBuilder result = new StringBuilder(html.length() + part.length());
        int headPos = html.indexOf("<head>");
        int htmlPos = 0;
        if (headPos >= 0) {
            headPos += 6; //<head>.length();
            result.append(html, 0, headPos);
            result.append(part);
            result.append(html, headPos, html.length());
        } else {
            int htmlTagPos = html.indexOf("<html>");
            if (htmlTagPos < 0) {
                result.append("<html>");
            } else {
                // htmlPos marks where the original content after "<html>" starts. It stays 0 when
                // there is no "<html>" tag, so all of the input is copied.
                htmlPos = htmlTagPos + 6;
                result.append(html, 0, htmlPos);
            }
            result.append("<head>");
            result.append(part);
            result.append("</head>");

            if (html.indexOf("<body>") < 0) {
                result.append("<body>");
                int htmlEnd = html.indexOf("</html>");
                // With "<html><p>x</p></html>", htmlPos is 6 and htmlEnd is 14. "<p>x</p>" is
                // wrapped in the body, and "</html>" is copied after "</body>".
                if (htmlEnd > 0) {
                    result.append(html, htmlPos, htmlEnd);
                    result.append("</body>");
                    result.append(html, htmlEnd, html.length());
                } else {
                    result.append(html, htmlPos, html.length());
                    result.append("</body>");
                }
            } else {
                result.append(html, htmlPos, html.length());
            }

            // A closing tag is added only when this method itself opened "<html>".
            if (htmlTagPos < 0) {
                result.append("</html>");
            }
        }
        return result.toString();
    }

    public static String injectThemeCss(Context context, String html) {
        return injectHead(html, createThemeCss(context));
    }
}
