/*
 * Sets the unread-count badge on the app's launcher icon by finding the home launcher package and
 * handing the count to a launcher-specific writer. setBadgeCount checks the count, resolves and
 * caches the launcher package, then picks a writer. Most writers send a broadcast; the
 * pre-Lollipop Samsung writer and the Nova writer go through a content provider. Each writer
 * identifies the app by its package name, and most also pass the class of its launch activity. The
 * cached launcher package and the Samsung access-denied flag are static state shared by all calls
 * and are not cleared by this class. Counts outside 0 to 99, Meizu devices and unrecognised
 * launchers only produce a warning.
 */
package atws.shared.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import utils.AppLog;
import atws.shared.app.AppHolder;

public class BadgeUtils {
    /**
     * Home launcher package, resolved on the first badge request and reused for the rest of the
     * process, so a launcher change is not noticed afterwards.
     */
    private static String launcherPackage;
    /**
     * Set once the Samsung badge provider throws SecurityException; from then on, pre-Lollipop
     * Samsung updates return at once instead of repeating the failing query.
     */
    private static boolean providerAccessDenied;
    /**
     * Columns read from the Samsung provider: the row id used to target updates, and the class
     * compared against this app's launch activity.
     */
    private static final String[] PROJECTION = new String[] { "_id", "class" };

    /**
     * Takes the component of the package manager's launch intent for this app. If the app has no
     * launch intent, getLaunchIntentForPackage returns null and the next line throws
     * NullPointerException; when reached through setBadgeCount, that exception is caught and
     * logged there.
     */
    protected static String getLauncherClassName(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();

        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        ComponentName cn = intent.getComponent();

        return cn.getClassName();
    }

    protected static String getPackageName(@NonNull Context context) {
        return context.getPackageName();
    }

    /**
     * Accepts counts from 0 to 99 inclusive, so 0 reaches the launcher and can clear the badge,
     * while -1 or 100 only log a warning. A NullPointerException from any step, such as a missing
     * launch intent or an unresolved home activity, is logged and swallowed. Every other exception
     * is logged and rethrown to the caller.
     */
    public static void setBadgeCount(int count) {
        try {
            Application context = AppHolder.instance().getApplication();

            if (count >= 0 && count <= 99) {
                String launcher = getHomeLauncherPackage(context);

                // The manufacturer check comes before any launcher match, so a Meizu device gets
                // no badge whatever its launcher is.
                if (Build.MANUFACTURER.toLowerCase().contains("meizu")) {
                    AppLog.logWarning("meizu badge not supported");
                } else {
                    // Launchers are matched by exact package name, and the first matching branch
                    // wins.
                    if (launcher.equals("com.sec.android.app.launcher") || launcher.equals("com.sec.android.app.twlauncher")) {
                        setSamsungBadge(context, count);
                    } else if (launcher.equals("com.android.launcher") || launcher.equals("com.android.launcher2") ||
                            launcher.equals("com.google.android.googlequicksearchbox")) {
                        // no badge is set for these launchers
                    } else if (launcher.equals("com.sonyericsson.home") || launcher.equals("com.sonyericsson.xhome")) {
                        setSonyBadge(context, count);
                    } else if (launcher.equals("com.lge.launcher") || launcher.equals("com.lge.launcher2")) {
                        // LG launchers get the same generic BADGE_COUNT_UPDATE broadcast that
                        // Samsung devices get on Lollipop and newer.
                        setDefaultBadge(context, count);
                    } else if (launcher.equals("com.asus.launcher")) {
                        setAsusBadge(context, count);
                    } else if (launcher.equals("com.htc.launcher")) {
                        setHtcBadge(context, count);
                    } else if (launcher.equals("org.adw.launcher") || launcher.equals("org.adwfreak.launcher")) {
                        setAdwBadge(context, count);
                    } else if (launcher.equals("com.anddoes.launcher")) {
                        setApexBadge(context, count);
                    } else if (launcher.equals("com.teslacoilsw.launcher")) {
                        setNovaBadge(context, count);
                    } else if (launcher.equals("com.majeur.launcher")) {
                        setSolidBadge(context, count);
                    } else {
                        AppLog.logWarning("not supported badge for launcher: " + launcher);
                    }
                }
            } else {
                AppLog.logWarning("badge count must be between 0 and 99 input=" + count);
            }
        } catch (NullPointerException ex) {
            AppLog.logException("error setting badgeCount: " + ex, ex);
        } catch (Exception ex) {
            AppLog.logException("error setting badgeCount: " + ex, ex);
            throw ex;
        }
    }

    /**
     * Resolves the default activity for the HOME intent and caches its package. If no home
     * activity resolves, resolveActivity returns null and the field access throws
     * NullPointerException, which setBadgeCount swallows.
     */
    private static String getHomeLauncherPackage(Context context) {
        if (launcherPackage == null) {
            Intent resolveInfo = new Intent(Intent.ACTION_MAIN);
            resolveInfo.addCategory(Intent.CATEGORY_HOME);
            ActivityInfo activityInfo = context.getPackageManager()
                    .resolveActivity(resolveInfo,
                            PackageManager.MATCH_DEFAULT_ONLY).activityInfo;

            launcherPackage = activityInfo.packageName;
        }
        return launcherPackage;
    }

    private static void setSamsungBadge(Context context, int count) {
        // On Lollipop and newer the generic broadcast replaces the provider path entirely, so the
        // access-denied flag is never consulted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setDefaultBadge(context, count);
            return;
        }

        if (providerAccessDenied) {
            return;
        }

        try {
            Uri mUri = Uri.parse("content://com.sec.badge/apps?notify=true");
            ContentResolver mContentResolver = context.getContentResolver();

            // Selects every badge row already registered under this app's package name.
            Cursor cursor = mContentResolver.query(mUri, PROJECTION, "package=?",
                    new String[]{getPackageName(context)}, null);
            if (cursor != null) {
                try {
                    String mClassName = getLauncherClassName(context);
                    boolean threadInfo = false;
                    // Every existing row gets the new count. threadInfo records whether any of
                    // those rows already belongs to the launch activity class.
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        ContentValues contentValues = buildBadgeValues(context, count, false);
                        mContentResolver.update(mUri, contentValues, "_id=?", new String[]{String.valueOf(id)});
                        if (mClassName.equals(cursor.getString(cursor.getColumnIndex("class")))) {
                            threadInfo = true;
                        }

                    }
                    // Only when no row belongs to the launch activity is a row inserted, carrying
                    // package, class and count; later calls then find that row and update it
                    // instead.
                    if (!threadInfo) {
                        ContentValues extraValue = buildBadgeValues(context, count, true);
                        mContentResolver.insert(mUri, extraValue);
                    }
                    AppLog.logDebug("setBadgeCountSamsung OK");
                } finally {
                    // The cursor is closed even if an update or a class lookup throws.
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        } catch (SecurityException ex) {
            // Remembering the denial stops later calls from querying again. The exception still
            // propagates to setBadgeCount, which logs it and rethrows it.
            providerAccessDenied = true;
            throw ex;
        }
    }

    /**
     * Update values carry only the count. Insert values also carry the package and launch class,
     * which the provider needs in order to tie the new row to this app.
     */
    @NonNull
    private static ContentValues buildBadgeValues(Context context, int count, boolean insertPackageClass) {
        ContentValues contentValues = new ContentValues();

        if (insertPackageClass) {
            contentValues.put("package", getPackageName(context));
            contentValues.put("class", getLauncherClassName(context));
        }
        contentValues.put("badgecount", count);
        return contentValues;
    }

    private static void setSonyBadge(@NonNull Context context, int count) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");

        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", getPackageName(context));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", getLauncherClassName(context));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(count));
        // The count travels as text, and SHOW_MESSAGE is false for 0, so a zero count hides the
        // Sony badge instead of showing "0".
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", count > 0);

        context.sendBroadcast(intent);
        AppLog.logDebug("setBadgeCountSony OK");
    }

    private static void setDefaultBadge(@NonNull Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", getPackageName(context));
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));

        context.sendBroadcast(intent);
        AppLog.logDebug("setBadgeCountDefault OK");
    }

    private static void setAsusBadge(@NonNull Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", getPackageName(context));
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));
        // Same generic broadcast as setDefaultBadge, plus a VIP count that is always 0.
        intent.putExtra("badge_vip_count", 0);

        context.sendBroadcast(intent);
        AppLog.logDebug("setBadgeCountAsus OK");
    }

    /**
     * HTC gets two broadcasts: the first identifies the app by its flattened short component name,
     * the second by package name only.
     */
    private static void setHtcBadge(@NonNull Context context, int count) {
        Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        ComponentName localComponentName = new ComponentName(getPackageName(context), getLauncherClassName(context));
        intent.putExtra("com.htc.launcher.extra.COMPONENT", localComponentName.flattenToShortString());
        intent.putExtra("com.htc.launcher.extra.COUNT", count);
        context.sendBroadcast(intent);

        Intent update = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
        update.putExtra("packagename", getPackageName(context));
        update.putExtra("count", count);
        context.sendBroadcast(update);
        AppLog.logDebug("setBadgeCountHtc OK");
    }

    private static void setAdwBadge(@NonNull Context context, int count) {
        Intent intent = new Intent("org.adw.launcher.counter.SEND");

        intent.putExtra("PNAME", getPackageName(context));
        intent.putExtra("COUNT", count);

        context.sendBroadcast(intent);
        AppLog.logDebug("setBadgeCountAdw OK");
    }

    private static void setApexBadge(@NonNull Context context, int count) {
        Intent localIntent = new Intent("com.anddoes.launcher.COUNTER_CHANGED");

        localIntent.putExtra("package", getPackageName(context));
        localIntent.putExtra("count", count);
        localIntent.putExtra("class", getLauncherClassName(context));

        context.sendBroadcast(localIntent);
        AppLog.logDebug("setBadgeCountApex OK");
    }

    private static void setNovaBadge(@NonNull Context context, int count) {
        // Writes through a content provider. IllegalArgumentException from insert is logged as the
        // unread provider not being installed; any other exception is logged and swallowed here,
        // so none of them reaches the rethrow in setBadgeCount.
        try {
            ContentValues cv = new ContentValues();

            // Tag joins package and launch class with a slash, e.g. package com.x with activity
            // com.x.Main gives com.x/com.x.Main.
            cv.put("tag", getPackageName(context) + "/" + getLauncherClassName(context));
            cv.put("count", count);
            context.getContentResolver().insert(
                    Uri.parse("content://com.teslacoilsw.notifier/unread_count"),
                    cv);
            Log.d("BadgeUtils", "setBadgeCountNova OK");
        } catch (IllegalArgumentException ex) {
            AppLog.logError("TeslaUnread is not installed: " + ex);
        } catch (Exception ex) {
            AppLog.logException("BadgeCountNova error: " + ex, ex);
        }
    }

    private static void setSolidBadge(@NonNull Context context, int count) {
        Intent localIntent = new Intent("com.majeur.launcher.intent.action.UPDATE_BADGE");

        localIntent.putExtra("com.majeur.launcher.intent.extra.BADGE_PACKAGE", getPackageName(context));
        localIntent.putExtra("com.majeur.launcher.intent.extra.BADGE_COUNT", count);
        localIntent.putExtra("com.majeur.launcher.intent.extra.BADGE_CLASS", getLauncherClassName(context));

        context.sendBroadcast(localIntent);
        Log.d("BadgeUtils", "setBadgeCountSolid OK");
    }
}
