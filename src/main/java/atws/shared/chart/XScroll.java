package atws.shared.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

/**
 * A screen's scrolling content that its parts may stop scrolling (a chart being dragged, a section
 * being expanded): each holds a bit; while any bit is set, the user's touches do not scroll it.
 */
public class XScroll extends NestedScrollView {
    private long m_stopBits;

    public XScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrollBitSet(long bit) {
        return (m_stopBits & bit) != 0;
    }

    public void stopScroll(long bit) {
        m_stopBits |= bit;
    }

    public void allowScroll(long bit) {
        m_stopBits &= ~bit;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return m_stopBits == 0 && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return m_stopBits == 0 && super.onTouchEvent(ev);
    }
}
