/*
 * Classifies link schemes and opens "tws" links through TwsLinkTool. It also opens the system
 * data-usage settings screen. openTwsLink returns true only when a tool was found and reported
 * that it opened.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import utils.AppLog;

public class TwsLinkUtil {

    public static TwsLinkTool getToolFromUri(Uri uri) {
        // Unlike parseTwsLink, this does not check the scheme; it only looks the host up as a tool
        // id.
        return TwsLinkTool.findByToolId(uri.getHost());
    }

    public static boolean isTwsScheme(String scheme) {
        return AppLog.equalsIgnoreCase("tws", scheme);
    }

    public static boolean isDataUsageScheme(String scheme) {
        return AppLog.equalsIgnoreCase("datausage", scheme);
    }

    public static boolean isHttpScheme(String scheme) {
        return AppLog.equalsIgnoreCase("http", scheme) || AppLog.equalsIgnoreCase("https", scheme);
    }

    public static boolean isFileScheme(String scheme) {
        return AppLog.equalsIgnoreCase("file", scheme);
    }

    public static boolean isAutoHelpLink(String uri) {
        // Compares the whole URI string, ignoring case, rather than just its scheme.
        return AppLog.equalsIgnoreCase("ibkey://auto_help.html", uri);
    }

    public static boolean isTradingSettings(String scheme) {
        return AppLog.equalsIgnoreCase("tradingsettings", scheme);
    }

    private static TwsLinkTool parseTwsLink(Uri uri) {
        if (uri != null) {
            // Scheme comparison ignores case, so "TWS" links are accepted too.
            if ("tws".equalsIgnoreCase(uri.getScheme())) {
                TwsLinkTool tool = TwsLinkTool.findByToolId(uri.getHost());
                if (tool != null) {
                    return tool;
                } else {
                    AppLog.warning("URI is a TwsLink, but not valid, because there is no tool for it. - Uri = " + uri);
                }
            } else {
                AppLog.info("URI is not a TwsLink.");
            }
        }
        return null;
    }

    public static boolean openTwsLink(Context context, Uri uri) {
        TwsLinkTool toolFromUri = parseTwsLink(uri);
        if (toolFromUri != null) {
            return toolFromUri.openTool(context, uri);
        }
        // Null URIs, other schemes and unknown tools all end here as false.
        return false;
    }

    public static void openDataUsageSettings(Activity activity) {
        try {
            AppLog.log("opening Android/Settings/DataUsage...", true);
            Intent intent = new Intent();
            // Targets the settings component directly by package and class name rather than by an
            // action.
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            // NEW_TASK opens settings in its own task, and CLEAR_TOP drops activities above an
            // existing instance there.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Resolving first avoids starting an activity the device does not have.
            if (IntentUtil.canResolve(intent)) {
                activity.startActivity(intent);
            } else {
                AppLog.warning("Failed to open Android/Settings/DataUsage no activity to open it. Old Android version ? (available from Android 6 and on some 5 builds)");
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers never see an exception from this
            // method.
            AppLog.error("Unable to open Android/Settings/DataUsage: " + e, e);
        }
    }
}
