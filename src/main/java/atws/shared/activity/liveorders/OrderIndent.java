package atws.shared.activity.liveorders;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;

/**
 * How far a child order's row is moved in: one step per level under its parent.
 */
public final class OrderIndent {
    private OrderIndent() {
    }

    public static int indentWidth(int depth) {
        return depth * ResourceStrings.getDimensionPixelSize(R.dimen.child_order_indent);
    }
}
