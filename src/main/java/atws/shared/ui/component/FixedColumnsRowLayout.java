/*
 * A ColumnRowLayout row that shows or hides its fixed-column shadow child through
 * SwipeableRow.setShadowVisible, looking the child up by id when attached.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.R;
import atws.shared.util.ViewUtils;

/**
 * Row layout with fixed columns whose shadow view can be shown or hidden.
 */
public class FixedColumnsRowLayout extends ColumnRowLayout implements SwipeableRow {

    private View fixedColumnShadow;

    public FixedColumnsRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Found only on attach, so calls made before attach, or in a row without this child, do
        // nothing because of the null check.
        fixedColumnShadow = findViewById(R.id.fixed_column_shadow);
    }

    @Override
    public void setShadowVisible(boolean visible) {
        if (fixedColumnShadow != null) {
            ViewUtils.setVisibleOrGone(fixedColumnShadow, visible);
        }
    }
}
