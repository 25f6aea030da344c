/*
 * Handles picture-in-picture support for the video screen. isPipSupported combines the OS level,
 * the device feature flag and a feature switch. findAppTask uses that check, then scans the app's
 * own tasks and returns the first one a predicate accepts. The move and finish helpers act on that
 * one task, so they do nothing when PIP is unsupported or no task matches. inPip is a process-wide
 * flag that this class stores but never sets itself.
 */
package atws.shared.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import atws.shared.app.AppHolder;
import atws.shared.ui.table.RowPredicate;

import common.FeatureSetting;

import java.util.List;

public class PipUtil {
    public static final FeatureSetting pipLogger = new FeatureSetting("Video PIP");

    public static boolean isPipSupported() {
        // Requires Android O or later, the device's PICTURE_IN_PICTURE feature and the "Video PIP"
        // setting. The short-circuit order means the package manager is queried only on O and
        // later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppHolder.instance().getApplication().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE) && pipLogger.isEnabled(true);
    }

    /**
     * Static and not synchronized, so every caller in the process sees the same value.
     */
    private static boolean inPip = false;

    public static boolean isInPip() {
        return inPip;
    }

    public static void setInPip(boolean value) {
        inPip = value;
    }

    /**
     * Moves to front the first task whose base activity is not of the given activity class
     */
    @TargetApi(value = Build.VERSION_CODES.M)
    public static void moveOtherTaskToFront(Class keepClass) {
        ActivityManager.AppTask videoTask = findAppTask(new RowPredicate<ActivityManager.AppTask>() {
            @Override
            public boolean accept(ActivityManager.AppTask input) {
                ComponentName componentName = input.getTaskInfo().baseActivity;
                // Matches on a substring of the short component string, so any task whose base
                // activity name merely contains keepClass's name is also kept.
                return componentName != null && !componentName.toShortString().contains(keepClass.getName());
            }
        });
        // No task matched, or PIP is unsupported, so nothing is moved.
        if (videoTask != null) {
            videoTask.moveToFront();
        }
    }


    /**
     * Moves PIP video task to front
     */
    public static void moveVideoTaskToFront() {
        ActivityManager.AppTask videoTask = findAppTask(appTask -> isVideoTask(appTask));
        if (videoTask != null) {
            videoTask.moveToFront();
        }
    }

    private static boolean isVideoTask(ActivityManager.AppTask input) {
        ComponentName componentName = input.getTaskInfo().baseActivity;
        // Uses the same substring test as the keep-class predicates, but here a match means the
        // task is the video one.
        return componentName != null && componentName.toShortString().contains(AppHolder.instance().videoActivity().getName());
    }

    /**
     * Finishes the first task whose base activity is not of the given activity class
     */
    @TargetApi(value = Build.VERSION_CODES.M)
    public static void finishOtherTasks(Class keepClass) {
        // Only the first non-matching task is finished, not every one.
        ActivityManager.AppTask videoTask = findAppTask(new RowPredicate<ActivityManager.AppTask>() {
            @Override
            public boolean accept(ActivityManager.AppTask input) {
                ComponentName componentName = input.getTaskInfo().baseActivity;
                return componentName != null && !componentName.toShortString().contains(keepClass.getName());
            }
        });

        if (videoTask != null) {
            videoTask.finishAndRemoveTask();
        }
    }

    public static boolean isVideoActivity(Context context) {
        // Compares exact class names, so a subclass of the video activity does not count.
        return AppHolder.instance().videoActivity().getName().equals(context.getClass().getName());
    }

    private static ActivityManager.AppTask findAppTask(RowPredicate<ActivityManager.AppTask> predicate) {
        if (!isPipSupported()) {
            // Short-circuits every task operation on devices or settings without PIP.
            return null;
        }

        ActivityManager am = (ActivityManager) AppHolder.instance().getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();
        ActivityManager.AppTask result = null;

        // Tasks are checked in the order ActivityManager returns them, and the first accepted task
        // wins.
        for (int i = 0; i < appTasks.size(); ++i) {
            ActivityManager.AppTask videoTask = appTasks.get(i);
            if (predicate.accept(videoTask)) {
                result = videoTask;
                break;
            }
        }
        return result;
    }
}
