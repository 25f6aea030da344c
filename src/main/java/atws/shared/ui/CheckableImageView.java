/*
 * Adds a checked flag to an image view that its drawables can react to. setChecked and toggle
 * change the flag, and refreshDrawableState then rebuilds the state through onCreateDrawableState.
 */
package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view with a checked state (state_checked in its drawables).
 */
public class CheckableImageView extends AppCompatImageView implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean m_checked;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        // Skipping an unchanged value avoids needless drawable-state refreshes.
        if (m_checked != checked) {
            m_checked = checked;
            // This makes Android call onCreateDrawableState again, so selectors switch drawables.
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return m_checked;
    }

    @Override
    public void toggle() {
        setChecked(!m_checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserving one extra slot gives mergeDrawableStates room to write state_checked into the
        // array.
        final int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (m_checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }
}
