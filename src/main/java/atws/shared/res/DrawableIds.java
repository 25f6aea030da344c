package atws.shared.res;

import atws.shared.R;

/** Drawable ids by the names the notification code uses. */
public final class DrawableIds {
    public static final int ib_icon = R.drawable.ib_icon;
    public static final int ib_key_icon = R.drawable.ib_key_icon;
}
