package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A table row that is always exactly as wide as the table and never scrolls sideways (headers of
 * groups, empty and summary rows).
 */
public class FixedColumnScreenWidthRowLayout extends LinearLayout {
    public FixedColumnScreenWidthRowLayout(Context context) {
        super(context);
    }

    public FixedColumnScreenWidthRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
