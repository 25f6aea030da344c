/*
 * Finds the mobile tour URL and loads it into a web view. When the arguments hold a saved URL, it
 * reloads that URL as it is. Otherwise it requests the "mobile_tour" link from LinksCache and, on
 * success, appends a language parameter for supported locales before loading. Both loads are
 * posted through AccountInfo.post, and the last loaded URL is kept so saveState can store it for
 * the next creation.
 */
package atws.shared.activity.links;

import android.os.Bundle;

import utils.AppLog;

import atws.shared.app.AccountInfo;
import atws.shared.ui.component.TwsWebView;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.control.LinksCache;

import linkmodel.LinkItem;
import links.LinksCallback;

public class MobileTourLink implements LinksCallback {

    private final TwsWebView webView;
    private String webViewUrl;

    public MobileTourLink(final Bundle args, final TwsWebView webView) {
        this.webView = webView;
        // A saved URL skips the request and is loaded as saved, without being localized again.
        if (args != null && args.containsKey("atws.activity.links.webviewUrl")) {
            AccountInfo.post(new Runnable() {
                @Override
                public void run() {
                    webViewUrl = args.getString("atws.activity.links.webviewUrl");
                    AppLog.log("Loading tour from cache" + webViewUrl, true);
                    webView.loadUrl(webViewUrl);
                }
            });
        } else {
            LinksCache.getInstance().requestLinks("mobile_tour", this);
        }
    }

    @Override
    public void onLinks(final Map<String, List<LinkItem>> links) {
        AccountInfo.post(new Runnable() {
            @Override
            public void run() {
                // Only the first link of the type is used; if there is none, the web view is left
                // untouched.
                LinkItem link = LinksCache.firstLinkOf("mobile_tour", links);
                if (link != null) {
                    Locale locale = Locale.getDefault();
                    webViewUrl = localizeUrl(link.getUrl(), locale);
                    AppLog.log("Loading tour:" + webViewUrl, true);
                    webView.loadUrl(webViewUrl);
                }
            }
        });
    }

    @Override
    public void onError(String failMsg) {
        // Failure is only logged; the web view keeps whatever it already shows.
        AppLog.warn("failed to get the link from server due to the reason: " + failMsg);
    }

    public void saveState(Bundle args) {
        // Nothing is saved until a URL has been loaded, so a view created again requests the link
        // anew.
        if (AppLog.isNotEmpty(webViewUrl) && args != null) {
            args.putString("atws.activity.links.webviewUrl", webViewUrl);
        }
    }

    private static String localizeUrl(String baseUrl, final Locale aLocale) {
        if (AppLog.isEmpty(baseUrl)) {
            AppLog.warn("MobileTourLink base URL is empty:" + baseUrl);
            return baseUrl;
        }
        String language = aLocale.getLanguage();
        if (MobileTourView.isSupportedLanguage(language)) {
            // Chinese also takes the region: zh with country CN becomes zh_CN, and with TW becomes
            // zh_TW; other Chinese regions keep plain zh. E.g. a base ending in "tour" with de_DE
            // becomes "tour/?language=de"; unsupported languages leave the URL unchanged.
            if (Locale.CHINESE.getLanguage().equals(language)) {
                if (Locale.SIMPLIFIED_CHINESE.getCountry().equals(aLocale.getCountry())) {
                    language = Locale.SIMPLIFIED_CHINESE.toString();
                } else if (Locale.TRADITIONAL_CHINESE.getCountry().equals(aLocale.getCountry())) {
                    language = Locale.TRADITIONAL_CHINESE.toString();
                }
            }
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            baseUrl += "?language=" + language;
        }
        return baseUrl;
    }
}
