/*
 * Maps each tool id found in a "tws" link host to the screen it opens. Each constant's
 * createIntent builds the target Intent and may return null when the tool is not allowed or the
 * link lacks data. openTool then adds the common link extras and starts the activity. FEEDBACK
 * overrides openTool and opens feedback directly. findByToolId looks tools up by id, and
 * toJsonArray lists every id in declaration order.
 */
package atws.shared.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import atws.shared.activity.tables.TableStateManager;
import atws.shared.app.AppHolder;
import atws.shared.feedback.FeedbackUtil;
import atws.shared.trades.TradesContext;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.persistent.QuotesState;

import utils.AppLog;

import app.control.Control;

import java.util.List;

import org.json.JSONArray;

import remote.app.tools.model.ToolCatalog;

public enum TwsLinkTool {

    /**
     * The id is the name of the matching ToolCatalog kind rather than a fixed short code.
     */
    MTA(ToolCatalog.ToolKind.MTA.name()) {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            return new Intent(context, AppHolder.instance().mtaActivity());
        }
    },

    PORTFOLIO("prt") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            return new Intent(context, AppHolder.instance().portfolioActivity());
        }
    },

    ACCOUNT("acn") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            return new Intent(context, AppHolder.instance().accountActivity());
        }
    },

    ORDERS("ods") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            // Orders and trades share one screen; the tab index and reset-filter flag select what
            // it shows.
            return new ActivityIntentBuilder(TradesContext.ORDERS).setResetFilter(true).createIntent(context);
        }
    },

    TRADES("tds") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            return new ActivityIntentBuilder(TradesContext.TRADES).setResetFilter(true).createIntent(context);
        }
    },

    CALENDAR("cld") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            return new Intent(context, AppHolder.instance().calendarActivity());
        }
    },

    SCANNERS("scn") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            return new Intent(context, AppHolder.instance().scannersActivity());
        }
    },

    VIDEO("video") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            // Returns null unless both research and news are allowed, which makes openTool report
            // failure.
            if (Control.getInstance().getReadOnlyState().isAllowResearch() && Control.getInstance().getReadOnlyState().isAllowNews()) {
                return new Intent(context, AppHolder.instance().videoActivity());
            }
            return null;
        }
    },

    WATCHLIST("wls") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            // The first path segment names the watchlist page to open.
            List<String> segments = getUriPathSegments(uri);
            Intent intent = new Intent(context, AppHolder.instance().quotesActivity());
            if (!AppLog.isEmpty(segments)) {
                int i = 0;
                String pageIdName = segments.get(0);
                QuotesState settings = TableStateManager.getQuotesState();
                if (settings != null) {
                    for (QuotePage page : settings.pages()) {
                        // The extra holds the page's position in the saved page list. For example,
                        // with pages [Main, Tech, Energy] and segment "Tech", the extra is 1. If
                        // no page matches, or no state is saved, the intent opens the watchlist
                        // without the extra.
                        if (AppLog.areEqual(page.getName(), pageIdName)) {
                            intent.putExtra("atws.form.quotes.id_or_name", i);
                            return intent;
                        }
                        i++;
                    }
                }
            } else {
                AppLog.warning("TwsLinkUtil.getTWSLinkIntent Can't create intent for WATCHLIST tool with page id info");
            }

            return intent;
        }
    },

    IBBOT_FYI("fyi") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            // The bot permission is checked before the URI, so a forbidden bot returns null even
            // for a well-formed link.
            if (!Control.getInstance().getReadOnlyState().isAllowIbBot()) {
                AppLog.warning("TwsLinkUtil.getTWSLinkIntent Can't create intent for IBBOT tool. IBBot not allowed");
                return null;
            }
            List<String> pathSegments = getUriPathSegments(uri);
            if (AppLog.isEmpty(pathSegments)) {
                AppLog.warning("TwsLinkUtil.getTWSLinkIntent Can't create intent for IBBOT tool. Bad params");
                return null;
            }
            Bundle params = new Bundle();
            // The first path segment becomes the item id passed to the bot in the parameters
            // Bundle.
            params.putString("itemId", pathSegments.get(0));
            Intent intent = new Intent(context, AppHolder.instance().ibBotActivity());
            intent.putExtra("atws.bot.intent.id", "fyi2");
            intent.putExtra("atws.bot.intent.parameters", params);
            intent.putExtra("fyi_bot_start", true);
            return intent;
        }
    },

    PORTFOLIO_NEWS("ptn") {
        @Override
        public Intent createIntent(Context context, Uri uri) {
            Intent intent = new Intent(context, AppHolder.instance().newsActivity());
            intent.putExtra("atws.activity.news.activetab.news", true);
            return intent;
        }
    },

    FEEDBACK("fbk") {
        @Override
        public boolean openTool(Context context, Uri uri) {
            // Never builds an Intent; the link's query string goes straight to feedback and the
            // call always reports success.
            FeedbackUtil.openFeedback(uri.getQuery());
            return true;
        }
        @Override
        public Intent createIntent(Context context, Uri uri) {
            return null;
        }
    },

    ;

    /**
     * Returns null for a null URI, which callers treat the same as an empty list.
     */
    private static List<String> getUriPathSegments(Uri uri) {
        List<String> segments = null;
        if (uri == null) {
            AppLog.warning("MobileTool.WATCHLIST.getPathSegmentsFromURI no params to create intent");
        } else {
            segments = uri.getPathSegments();
        }
        return segments;
    }

    public String getToolId() {
        return toolId;
    }

    public boolean openTool(Context context, Uri uri) {
        Intent intent = createIntent(context, uri);
        if (intent != null) {
            // Replaces any flags set by createIntent with SINGLE_TOP, so an existing instance on
            // top is reused.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("atws.tws.link.tool", getToolId());
            intent.putExtra("from_nav_menu", false);
            intent.putExtra("atws.activity.transparent", true);

            // Query and user-info parts are forwarded only when non-empty. The user-info part is
            // passed under the conidex key.
            String query = uri.getQuery();
            if (AppLog.isNotEmpty(query)) {
                intent.putExtra("atws.uri.query", query);
            }
            String userInfo = uri.getUserInfo();
            if (AppLog.isNotEmpty(userInfo)) {
                intent.putExtra("atws.uri.conidex", userInfo);
            }
            // Started from the given context, so the new activity joins that context's task.
            context.startActivity(intent);
            return true;
        } else {
            AppLog.warning("MobileTool.openTool(...) doesn't do anything, because MobileTool.getToolStartingIntent(...) returned null. toolId = " + getToolId());
            return false;
        }
    }

    private String toolId;

    TwsLinkTool(String toolId) {
        this.toolId = toolId;
    }

    public abstract Intent createIntent(Context context, Uri uri);

    public static TwsLinkTool findByToolId(String toolId) {
        for (TwsLinkTool t: TwsLinkTool.values()) {
            // Matching ignores case and returns the first constant in declaration order; unknown
            // ids give null.
            if (AppLog.equalsIgnoreCase(t.getToolId(), toolId))
                return t;
        }
        return null;
    }

    public static JSONArray toJsonArray() {
        JSONArray ids = new JSONArray();
        for (TwsLinkTool t: TwsLinkTool.values()) {
            ids.put(t.getToolId());
        }
        return ids;
    }
}
