package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import atws.shared.ui.table.FixedColumnRowLayout;

/**
 * A table row: its columns side by side, the fixed part staying while the rest scrolls sideways.
 */
public class ColumnRowLayout extends FixedColumnRowLayout {

    public ColumnRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
