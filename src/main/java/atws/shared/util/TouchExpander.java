package atws.shared.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Makes a child view of the parent touchable over a bigger area: touches in the area given go to the view.
 */
public class TouchExpander extends TouchDelegate {
    private View m_view;
    private final Rect m_bounds = new Rect();
    private boolean m_delegating;

    public TouchExpander(View parent) {
        super(new Rect(), parent);
    }

    /** From now on touches inside bounds (in the parent's coordinates) go to view. */
    public void expand(View view, Rect bounds) {
        m_view = view;
        m_bounds.set(bounds);
    }

    /** Touches are no longer passed on. */
    public void reset() {
        m_view = null;
        m_bounds.setEmpty();
        m_delegating = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_view == null) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_delegating = m_bounds.contains(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return false;
        }
        if (!m_delegating) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            m_delegating = false;
        }
        event.setLocation(m_view.getWidth() / 2f, m_view.getHeight() / 2f);
        return m_view.dispatchTouchEvent(event);
    }
}
