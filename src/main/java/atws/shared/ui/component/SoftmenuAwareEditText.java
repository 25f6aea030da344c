/*
 * Calls a listener whenever the field gains focus or is clicked, the moments the keyboard comes up
 * for it; otherwise the field behaves as a plain edit text.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit field that tells when the soft keyboard comes up for it (it gets the focus, or is tapped
 * while focused).
 */
public class SoftmenuAwareEditText extends AppCompatEditText {

    public interface SoftmenuListener {
        void onSoftmenuShown();
    }

    private SoftmenuListener m_listener;

    public SoftmenuAwareEditText(Context context) {
        super(context);
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftmenuAwareEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void softmenuListener(SoftmenuListener listener) {
        m_listener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Only gaining focus counts; losing it calls nothing.
        if (focused) {
            notifyShown();
        }
    }

    @Override
    public boolean performClick() {
        // Called before the normal click so the listener runs even when the field already has
        // focus and no focus change follows.
        notifyShown();
        return super.performClick();
    }

    private void notifyShown() {
        if (m_listener != null) {
            m_listener.onSoftmenuShown();
        }
    }
}
