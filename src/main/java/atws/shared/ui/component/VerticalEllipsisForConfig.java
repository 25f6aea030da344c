package atws.shared.ui.component;

import android.view.View;

import atws.shared.R;

/**
 * The three dots of a toolbar that open the page configuration menu.
 */
public class VerticalEllipsisForConfig {

    private VerticalEllipsisForConfig() {
    }

    /**
     * Shows or hides the dots found under the root view.
     */
    public static void setVisible(View root, boolean visible) {
        final View dots = root == null ? null : root.findViewById(R.id.vertical_ellipsis_icon_id);
        if (dots != null) {
            dots.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the dots' state to a window's views: a window whose page menu is not on offer (e.g. a
     * dialog's) shows none.
     */
    public static void apply(View root, boolean enabled) {
        setVisible(root, enabled);
    }
}
