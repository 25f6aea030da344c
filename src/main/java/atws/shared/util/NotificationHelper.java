/*
 * Posts a status-bar notification that opens a given Intent when tapped. The public overloads turn
 * message and subtitle resource ids into strings and then share one path. That path logs the
 * Intent's extra key names, wraps the Intent in an immutable PendingIntent, and posts the
 * notification under a fixed tag. A new notification with the same tag argument replaces the
 * previous one.
 */
package atws.shared.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import atws.shared.app.AppHolder;
import atws.shared.res.DrawableIds;
import atws.shared.resources.ResourceStrings;

import java.util.ArrayList;
import java.util.Set;

/**
 * 
 * @brief Shows notification with given parameters.
 * 
 */
public class NotificationHelper {

    /**
     * Resolves subtitleId to text, then delegates to the overload that resolves messageId.
     */
    public static void showNotification(Application app, Intent i, String tag, String requestMethod, int messageId, int subtitleId, String preffix) {
        showNotification(app, i, tag, requestMethod, messageId, ResourceStrings.getString(subtitleId), preffix);
    }

    public static void showNotification(Application app, Intent i, String tag, String requestMethod, int messageId, String subtitle, String preffix) {
        String message = ResourceStrings.getString(messageId);
        showNotification(app, i, tag, requestMethod, message, subtitle, preffix);
    }

    /**
     * Uses the key icon, whereas showDebugNotification uses the plain icon.
     */
    public static void showNotification(Application app, Intent i, String tag, String requestMethod, String message, String subtitle, String preffix) {
        postNotificationWithExtras(app, i, tag, requestMethod, DrawableIds.ib_key_icon, message, subtitle, preffix);
    }
    
    /**
     * Opens an empty Intent, and uses "debug" as both the request method and the log prefix.
     */
    public static void showDebugNotification(String tag, String message, String subtitle) {
        postNotificationWithExtras(AppHolder.instance().getApplication(), new Intent(), tag, "debug", DrawableIds.ib_icon, message, subtitle, "debug");
    }

    private static void postNotificationWithExtras(Application app, Intent i, String tag, String requestMethod, int iconId, String message, String subtitle, String preffix) {
        Bundle extras = i.getExtras();
        Set<String> keySet = extras == null ? null : extras.keySet();
        // Only the extra key names are logged, never their values; a null Bundle logs as "null".
        LogHelper.logInfo(preffix + " intent.extras.keys=" + (keySet == null ? null : new ArrayList<>(keySet)));
        // The request code comes from requestMethod's hash, so notifications sharing a
        // requestMethod share one PendingIntent slot. With FLAG_UPDATE_CURRENT, the newest extras
        // then replace those held by the earlier pending intent.
        int requestCode = requestMethod.hashCode();
        // The caller's Intent is changed in place: any flags it had are replaced by SINGLE_TOP and
        // its action becomes MAIN.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.setAction(Intent.ACTION_MAIN);
        PendingIntent pendingIntent = PendingIntent.getActivity(app, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        postNotification(app, tag, iconId, message, subtitle, pendingIntent);
    }

    private static void postNotification(Application app, String tag, int iconId, String message, String subtitle, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "default");
        builder.setSmallIcon(iconId);
        builder.setContentTitle(message);
        builder.setContentText(subtitle);
        builder.setContentIntent(pendingIntent);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        // The bit mask is passed to setDefaults unchanged.
        builder.setDefaults(5);
        Notification notification = builder.build();
        String notificationPrefference = "KEY";
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is tag.hashCode() under the constant tag "KEY". Cancelling first
        // clears any earlier notification with the same tag before the new one is posted.
        notificationManager.cancel(notificationPrefference, tag.hashCode());
        notificationManager.notify(notificationPrefference, tag.hashCode(), notification);
    }
}
