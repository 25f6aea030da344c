package atws.shared.app;

import android.app.Activity;

import utils.AppLog;

/**
 * What runs when the launcher goes on to the startup screen.
 */
public class LaunchHelper {

    /** The crash report, if any, was offered on the launcher: its marker is cleared so the next start is normal. */
    public static void beforeStartup(Activity launcher) {
        AppLog.log("LaunchHelper.beforeStartup(" + launcher.getClass().getSimpleName() + ")", true);
        CrashHandler.clearCrashReport();
    }
}
