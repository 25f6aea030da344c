/*
 * Shows the page configuration menu as a wrap-content dialog pinned to the top corner, on the
 * right for left-to-right layouts and on the left for right-to-left ones. The dark style is used
 * only when the dark theme is on and the dialog was opened from a context menu; otherwise the
 * standard style applies.
 */
package atws.activity.pageconfig;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import atws.activity.base.PageConfigDialogBase;
import atws.app.R;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.util.ViewUtils;

public class PageConfigDialog extends PageConfigDialogBase {

    public PageConfigDialog(Activity activity, ConfigItemsHost dialogHolder, boolean fromContextMenu) {
        super(activity, dialogHolder, ViewUtils.isDarkTheme() && fromContextMenu ? R.style.AppCompatConfigDialogDark : R.style.AppCompatConfigDialog);
    }

    @Override
    protected void applyWindowLayout() {
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        // LEFT and RIGHT are absolute gravities, so the side is flipped here by hand for
        // right-to-left layouts.
        windowParams.gravity = (ViewUtils.isRtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.TOP;
        windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowParams.y = 0;
        windowParams.x = 0;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.page_config_menu_new;
    }

    @Override
    protected int getItemsContainerId() {
        return R.id.page_items_container_new;
    }
}
