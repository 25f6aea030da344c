/*
 * Opens and supplies external web links, preferring URLs stored in ColumnDataStore and falling
 * back to hard-coded defaults. It also fetches the REST telemetry endpoint through LinksCache and
 * saves it into persistent settings. The help and knowledge-base getters return an empty string in
 * release builds, so callers must handle an empty URL.
 */
package atws.shared.util;

import app.control.Control;
import app.control.LinksCache;
import utils.AppLog;
import atws.shared.persistent.ColumnDataStore;
import atws.shared.persistent.PersistentSettings;
import linkmodel.LinkItem;
import links.LinksCallback;

import java.util.List;
import java.util.Map;

public class LinksUtils {

    public static void openSignUpUrl() {
        openUrl("sign_up", "https://www.tradehouse.example/inv/en/main.php#open-account");
    }

    public static void openWhyIbUrl() {
        openUrl("whyib", "https://www.tradehouse.example/mobile/why.php");
    }

    public static String getHelpUrl() {
        return Control.isReleaseBuild() ? "" : "https://www.tradehouse.example/en/index.php?f=36735";
    }

    /**
     * Looks up the stored URL for the key; a null or empty value is logged and replaced by
     * defaultUrl before the browser opens.
     */
    public static void openUrl(String key, String defaultUrl) {
        String url = ColumnDataStore.instance().getUrl(key);
        if (AppLog.isEmpty(url)) {
            AppLog.logError(String.format("'%s' misc url is missing using fallback!", key));
            url = defaultUrl;
        }

        // Only the key is written to the log file, not the URL itself.
        AppLog.logToFile(String.format("Opening \"%s\" URL:", key), true);
        ViewUtils.openInBrowser(url);
    }

    public static String getSupportUrl() {
        return Control.isReleaseBuild() ? "https://www.accountportal.example/en/index.php?f=43423" : "https://www.tradehouse.example/en/index.php?f=43423";
    }

    public static String getKnowledgeBaseUrl() {
        return Control.isReleaseBuild() ? "" : "https://knowledgebase.example/node/710";
    }

    /**
     * Asynchronous: the endpoint is saved only when the callback delivers a non-empty URL. A
     * missing or empty list, or an empty URL, logs the whole result instead, and onError saves
     * nothing.
     */
    public static void requestRestApiEndpoint() {
        LinksCache.getInstance().requestLinks("rest_telemetry", new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> result) {
                List<LinkItem> linkInfos = result.get("rest_telemetry");
                // Only the first link under rest_telemetry is used; any further links are ignored.
                LinkItem restTelemetryLinkInfo = AppLog.isEmptyList(linkInfos) ? null : linkInfos.get(0);
                String restTelemetryUrl = restTelemetryLinkInfo != null ? restTelemetryLinkInfo.getUrl() : null;
                if (!AppLog.isEmpty(restTelemetryUrl)) {
                    PersistentSettings.instance.setRestApiEndpoint(restTelemetryUrl);
                } else {
                    AppLog.logError("LinksUtils.requestRestApiEndpoint failed: no links:" + result);
                }
            }

            @Override
            public void onError(String exception) {
                AppLog.logError("LinksUtils.requestRestApiEndpoint can't receive link for REST API. Reason:" + exception);
            }
        });
    }

    /**
     * Base for callbacks that deliver a URL through onResult. Its onFailure only logs, so
     * subclasses need implement only onResult.
     */
    public static abstract class UrlFetchCallback implements StringResultCallback<String> {
        @Override
        public void onFailure(String exception) {
            AppLog.logError("Should not be called when fetching Url.");
        }
    }
}
