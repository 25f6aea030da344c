/*
 * Builds the fundamentals page URL for one instrument. createUrlLogic looks up the contract whose
 * identifier arrived in the URL data's subtitle extra, copies its conid into the URL data and
 * passes the contract's widget list to WidgetsUrlLogic. That logic first lets
 * FundamentalsWebAppUrlLogic append its parameters, then fills the {conid} placeholder and sets a
 * comma-separated widgets parameter. In debug sessions setUrlData can redirect the page to a
 * custom URL saved in settings.
 */
package atws.activity.webdrv.restapiwebapp.fundamentals;

import app.control.Control;
import app.control.OrderRecord;
import utils.AppLog;
import core.ClientSession;
import atws.activity.webdrv.restapiwebapp.RestWebAppSsoParamsMgr;
import atws.activity.webdrv.restapiwebapp.RestWebAppSubscription;
import atws.activity.webdrv.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.webdrv.restapiwebapp.WebAppUrlData;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.persistent.PersistentAccess;
import atws.shared.persistent.PersistentSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FundamentalsWebAppSubscription extends RestWebAppSubscription {

    @Override
    protected RestWebAppUrlLogic createUrlLogic(WebAppUrlData consumer) {
        String iid = consumer.getSubtitleExtra();
        OrderRecord instrument = Control.getInstance().findContractByConid(iid);
        if (instrument != null) {
            // The found contract's conid replaces whatever conid the caller put into the URL data.
            consumer.setConid(instrument.conid());
        } else {
            AppLog.err("FundamentalsWebAppSubscription.newLogicInstance record by Id " + iid + " was not found");
        }
        // With no contract the widget list is empty, so decorateUrl adds no widgets parameter.
        List<PersistentAccess> accs = instrument != null ? instrument.widgets() : new ArrayList<>();
        return new WidgetsUrlLogic(consumer, this, accs);
    }

    public FundamentalsWebAppSubscription(BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    @Override
    public BaseSubscription.DisconnectPolicy disconnectPolicy() {
        return BaseSubscription.DisconnectPolicy.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public void setUrlData(WebAppUrlData consumer) {
        String customUrl = PersistentSettings.instance.fundamentalsCustomUrl();
        // Applies only in debug sessions with a non-empty custom URL saved in settings. The
        // overrides are made before super.setUrlData so the base class receives the changed data.
        if (ClientSession.instance().isDebug() && AppLog.isNotEmpty(customUrl)) {
            consumer.setBaseUrl(customUrl);
            consumer.setSkipSsoAuthentication(true);
            AppLog.warning("FundamentalsWebAppSubscription: is using custom URL: " + customUrl + ", it will skip SSO authentication");
        }
        super.setUrlData(consumer);
    }

    public static class WidgetsUrlLogic extends FundamentalsWebAppUrlLogic {

        private final List<PersistentAccess> widgetIds;

        WidgetsUrlLogic(WebAppUrlData consumer, RestWebAppUrlLogic.UrlLogicCallback callback, final List<PersistentAccess> persistentAccs) {
            super(consumer, callback);
            // Kept as a read-only view of the given list; a null list stays null.
            widgetIds = persistentAccs != null ? Collections.unmodifiableList(persistentAccs) : null;
        }

        @Override
        protected String decorateUrl(String baseUri, RestWebAppSsoParamsMgr.SsoParams ssoParams) {
            String uri = super.decorateUrl(baseUri, ssoParams);
            // replacing {conid} placeholder
            uri = uri.replace("{conid}", getEnvParam() == null ? "" : getEnvParam().toString());
            if (!AppLog.isEmpty(widgetIds)) {
                // An existing widgets parameter gets its value replaced; otherwise a new one is
                // appended.
                uri = uri.contains("widgets=") ? replaceWidgetsParamValue(uri, widgetIds) : appendWidgetsParam(uri, widgetIds);
            }
            return uri;
        }

        static String replaceWidgetsParamValue(final String baseUri, final List<PersistentAccess> widgetIds) {
            String rc = baseUri;
            int pos = baseUri.indexOf("widgets=");
            if (pos > 0) {
                String joinWidgetId = joinWidgetIds(widgetIds);
                // If the ids join to null, the URI is returned unchanged.
                if (AppLog.isNotEmpty(joinWidgetId)) {
                    // Everything from the next '&' onward is kept, so only the widgets value is
                    // swapped; with no later parameter the new value ends the URI.
                    int colon = baseUri.indexOf("&", pos); // check there are no other params after "widgets"
                    // Example: "a?widgets=1&x=2" with ids 5 and 7 gives pos 2, keeps "a?widgets="
                    // (up to index 10), adds "5,7" and then "&x=2".
                    rc = baseUri.substring(0, pos + "widgets=".length()) + joinWidgetId + (colon > 0 ? baseUri.substring(colon) : "");
                }
            }
            if (ClientSession.instance() != null && ClientSession.instance().isDebug()) {
                AppLog.log("WebAppURLLogic.replaceWidgetsParamValue new URI: " + rc);
            }
            return rc;
        }

        static String appendWidgetsParam(String baseUri, List<PersistentAccess> relativeTo) {
            String joinWidgetIds = joinWidgetIds(relativeTo);
            String uri = appendParam(new StringBuilder(baseUri), "widgets", joinWidgetIds).toString();
            if (ClientSession.instance() != null && ClientSession.instance().isDebug()) {
                AppLog.log("WebAppURLLogic.appendWidgetsParam new URI: " + uri);
            }
            return uri;
        }

        /**
         * Appends each id followed by a comma and then cuts the last comma, so ids 5 and 7 give
         * "5,7," trimmed to "5,7". Returns null when nothing was appended or the builder holds a
         * single character.
         */
        static String joinWidgetIds(final List<PersistentAccess> widgetIds) {
            StringBuilder sb = new StringBuilder();
            if (!AppLog.isEmpty(widgetIds)) {
                for (PersistentAccess account : widgetIds) {
                    sb.append(account.id()).append(",");
                }
            }
            int len = sb.length();
            return sb.length() > 1 ? sb.subSequence(0, len - 1).toString() : null;
        }
    }

}
