package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import atws.shared.AppResources;

/**
 * A table row laid out as a fixed part (the child with id row_fixed) followed by the scrollable
 * cells. FixedColumnTableLayoutManager scrolls the whole row sideways; this layout moves the fixed
 * part back by the same amount, so it stays in place while the rest scrolls.
 */
public class FixedColumnRowLayout extends LinearLayout {
    private int m_horizontalOffset;
    private int m_viewportWidth;

    public FixedColumnRowLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setChildrenDrawingOrderEnabled(true);
    }

    public FixedColumnRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Lets a scrollable part draw its cells beyond its parent's bounds.
     */
    public static void applyTo(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(false);
            ((ViewGroup) view).setClipToPadding(false);
        }
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).setClipChildren(false);
        }
    }

    private View fixedPart() {
        return findViewById(AppResources.IdRes.row_fixed);
    }

    /**
     * The width that the fixed part's views take with its shadow (the header's keeps room for one),
     * whatever width it was given.
     */
    public int getFixedWidth() {
        View fixed = fixedPart();
        int width = 0;
        for (int i = 0; fixed instanceof ViewGroup && i < ((ViewGroup) fixed).getChildCount(); i++) {
            View child = ((ViewGroup) fixed).getChildAt(i);
            width += child.getVisibility() == GONE ? 0 : child.getMeasuredWidth();
        }
        return width;
    }

    /**
     * Gives the fixed part the width of the fixed column: a shadow shown later is drawn over the
     * cells beside it and moves none of them.
     */
    public void setFixedWidth(int width) {
        View fixed = fixedPart();
        if (fixed != null && width > 0 && fixed.getLayoutParams() != null && fixed.getLayoutParams().width != width) {
            fixed.getLayoutParams().width = width;
            fixed.requestLayout();
        }
    }

    public void setViewportWidth(int width) {
        m_viewportWidth = width;
    }

    /**
     * A row without scrollable cells does not move sideways.
     */
    public boolean isStatic() {
        return getChildCount() < 2;
    }

    public void setHorizontalOffset(int offset) {
        m_horizontalOffset = offset;
        pinFixedPart();
    }

    /**
     * The row moves left by delta; the fixed part moves right by delta to stay put.
     */
    public void scrollContentBy(int delta) {
        m_horizontalOffset -= delta;
        pinFixedPart();
    }

    private void pinFixedPart() {
        View fixed = fixedPart();
        if (fixed != null) {
            fixed.setTranslationX(-m_horizontalOffset);
            invalidate();
        }
    }

    /**
     * The fixed part keeps its place first in the row (left of the cells) but is drawn last, over
     * the cells that scroll under it.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition) {
        int fixed = indexOfChild(fixedPart());
        if (fixed < 0 || drawingPosition < fixed) {
            return drawingPosition;
        }
        return drawingPosition == childCount - 1 ? fixed : drawingPosition + 1;
    }

    public int getHorizontalScrollRange() {
        return Math.max(getMeasuredWidth(), getScrollableEnd());
    }

    /**
     * Right edge of the last cell, in row coordinates; 0 when the row has no cells.
     */
    public int getScrollableEnd() {
        int end = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && child.getId() != AppResources.IdRes.row_fixed) {
                end = Math.max(end, child.getRight());
            }
        }
        return end;
    }
}
