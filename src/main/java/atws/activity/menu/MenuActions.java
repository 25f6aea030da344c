/*
 * Runs a toolbar menu action for an activity: bulletins, FYI and TWS push open through AppHolder,
 * and the page menu goes to a BaseActivity with the vertical-ellipsis view as its anchor.
 */
package atws.activity.menu;

import android.app.Activity;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.app.AppHolder;

/**
 * Menu item actions
 */
public class MenuActions {

    /**
     * Handle click
     */
    public static boolean handleAction(Activity activity, MenuAction action) {
        // Without an activity or window the action counts as handled and nothing opens.
        if (activity == null || activity.getWindow() == null) {
            return true;
        } else {
            View activityWindow = activity.getWindow().getDecorView();
            // Anchor view passed to the page menu; it may be null if the layout lacks it.
            View mi = activityWindow.findViewById(R.id.vertical_ellipsis_icon_id);
            activityWindow.findViewById(R.id.fyi_icon);

            switch (action) {
                case Bulletin:
                    AppHolder.instance().openBulletins(activity, -1);
                    return true;
                case PageMenu:
                    return openPageMenu(activity, mi);
                case Fyi:
                    AppHolder.instance().openFyi(activity, true);
                    return true;
                case TwsPush:
                    AppHolder.instance().openTwsPush(activity, true);
                    return true;
            }
            // Reached only for a value no case covers.
            return false;
        }
    }

    /**
     * Returns false for activities that are not a BaseActivity, leaving the click unhandled.
     */
    protected static boolean openPageMenu(Activity activity, View mi) {
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.onPageConfigMenuClick(mi);
            return true;
        } else {
            return false;
        }
    }

    public enum MenuAction {PageMenu, Bulletin, Fyi, TwsPush}
}
