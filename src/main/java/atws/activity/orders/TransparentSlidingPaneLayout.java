/*
 * A SlidingPaneLayout whose open and closed meanings are swapped compared with the base class.
 * isOpen, saved state and slide listener callbacks are translated to match that swap. Touch
 * handling treats the second child as the controls view: a tap on it while closed opens the pane,
 * and events outside it are reported as unhandled. A first-layout flag is set on attach, detach
 * and width change, and cleared after each layout.
 */
package atws.activity.orders;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import utils.AppLog;

public class TransparentSlidingPaneLayout extends SlidingPaneLayout {

    /**
     * The pane state at ACTION_DOWN, so a gesture that began open does not open the pane on
     * release.
     */
    private boolean m_touchWhenOpen;
    /**
     * The x position at ACTION_DOWN, compared with the x on ACTION_UP against the touch slop.
     */
    private float m_histX;
    private int m_touchSlop;
    /**
     * Stays true until a layout pass completes after attach, detach or a width change.
     */
    private boolean mFirstLayout = true;
    /**
     * True only inside onSaveInstanceState, so that isOpen answers in the base meaning there.
     */
    private boolean m_saving;

    public TransparentSlidingPaneLayout (Context context) {
        super(context);
        m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public TransparentSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        m_touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public boolean isFirstLayout() {
        return mFirstLayout;
    }

    /*
     * Open, as this layout's users mean it, is the second child slid aside (slide offset 1) and the first one shown;
     * this build's SlidingPaneLayout (1.2) calls the second child over the first (offset 0) open: the two swap here.
     */
    @Override
    public boolean openPane() {
        return super.closePane();
    }

    @Override
    public boolean closePane() {
        return super.openPane();
    }

    @Override
    public boolean isOpen() {
        // Outside saving, the pane counts as open when it isn't slideable or when the base reports
        // it not open; for example, slideable with a base isOpen of false gives true.
        return m_saving ? super.isOpen() : !isSlideable() || !super.isOpen();
    }

    /** The base class saves isOpen() and restores it in its own meaning, so it is saved in that meaning. */
    @Override
    protected Parcelable onSaveInstanceState() {
        m_saving = true;
        Parcelable state = super.onSaveInstanceState();
        m_saving = false;
        return state;
    }

    /** The listener is told of the pane opened and closed as this layout's open means it. */
    @Override
    public void setPanelSlideListener(final PanelSlideListener listener) {
        super.setPanelSlideListener(listener == null ? null : new PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                listener.onPanelSlide(panel, slideOffset);
            }

            @Override
            public void onPanelOpened(View panel) {
                listener.onPanelClosed(panel);
            }

            @Override
            public void onPanelClosed(View panel) {
                listener.onPanelOpened(panel);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        final float xPoint = event.getX();
        final float yPoint = event.getY();

        final android.view.View controlsView = getChildAt(1);
        final int action = event.getActionMasked();
        final boolean open = isOpen();
        boolean isViewUnder = isViewUnder(controlsView, (int)xPoint, (int)yPoint, open);

        // While open, an ACTION_UP over the controls is consumed without reaching the base class.
        if (action == MotionEvent.ACTION_UP && isViewUnder) {
            if (open) {
                return true;
            }
            AppLog.log("UP, touchWhenOpen=" + m_touchWhenOpen);
            // a tap on the closed pane opens it
            if (!m_touchWhenOpen && Math.abs(xPoint - m_histX) <= m_touchSlop) {
                openPane();
            }
        }
        // Every other event still reaches the base class, so drags keep working.
        boolean handled = super.onTouchEvent(event);

        if (action == MotionEvent.ACTION_DOWN) {
            m_touchWhenOpen = open;
            m_histX = xPoint;
            // An ACTION_DOWN over the controls returns the base result; every other event reports
            // false.
            if (isViewUnder) {
                return handled;
            }
        }

        return false;
    }

    private boolean isViewUnder(View view, int x, int y, boolean open) {
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            final int right = view.getRight();
            final int width = view.getPaddingRight();
            // While open, the padding strip on the leading edge doesn't count; for example, with
            // left 100 and padding 20, an open pane needs x ≥ 120 and a closed one x ≥ 100, and
            // the far edge is exclusive.
            return x <= right - (!open ? 0 : width) && x > view.getLeft() && y >= view.getTop() && y < view.getBottom();
        } else {
            final int left = view.getLeft();
            final int width = view.getPaddingLeft();
            return x >= left + (!open ? 0 : width) && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (w != oldw) {
            mFirstLayout = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Cleared only after the base layout has run.
        mFirstLayout = false;
    }
}
