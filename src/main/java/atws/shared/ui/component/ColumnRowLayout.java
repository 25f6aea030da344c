package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A table row: its columns side by side.
 */
public class ColumnRowLayout extends LinearLayout {

    public ColumnRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
}
