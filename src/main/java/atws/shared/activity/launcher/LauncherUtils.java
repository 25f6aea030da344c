package atws.shared.activity.launcher;

import android.app.Activity;
import android.content.Intent;

import utils.AppLog;

/**
 * Launcher helpers: duplicate launcher tasks, and what the launcher's intent hands on to the startup screen.
 */
public class LauncherUtils {

    public static final String AUTO_LOGIN_EXTRA = "atws.auto.login";

    /**
     * A launcher started from the home screen while the app's task already runs (as some installers and launchers
     * do) is not the root of its task: it is a duplicate.
     */
    public static boolean isDuplicateTask(Activity launcher) {
        Intent intent = launcher.getIntent();
        return !launcher.isTaskRoot() && intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(intent.getAction());
    }

    public static void finishDuplicateTask(Intent intent) {
        AppLog.log("Duplicate launcher task finished: " + (intent != null ? intent.toUri(0) : null), true);
    }

    /** Hands the launcher intent's data and extras (deep link, auto login, restore after kill) on to startup. */
    public static void prepareStartupIntent(Activity launcher, Intent startupIntent) {
        Intent intent = launcher.getIntent();
        if (intent == null) {
            return;
        }
        if (intent.getData() != null) {
            startupIntent.setData(intent.getData());
        }
        if (intent.getExtras() != null) {
            startupIntent.putExtras(intent.getExtras());
        }
    }

    public static boolean isAutoLoginIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra(AUTO_LOGIN_EXTRA, false);
    }
}
