/*
 * CoordinatorLayout behavior for a scrolling view under an app bar that also shrinks the view so a
 * bottom sheet does not cover it. It registers bottom sheets as dependencies. In measurement and
 * dependency-change callbacks it finds the app bar and bottom sheet among the child's
 * dependencies, stores them in fields, uses them, and clears them before returning. Measuring
 * subtracts the unscrolled app bar's scroll range, plus either the full sheet height when expanded
 * or its peek height otherwise. When a dependency change gives a different target height, a new
 * layout is requested.
 */
package atws.shared.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

public class ShrinkBehavior extends AppBarLayout.ScrollingViewBehavior {

    /**
     * These four fields are filled by locateDependencies and cleared by clearDependencies before
     * each callback returns, so they hold nothing between callbacks.
     */
    private AppBarLayout.Behavior m_appBarBehavior;
    private AppBarLayout m_appBarLayout;
    private View m_bottomSheet;
    private BottomSheetBehavior m_bottomSheetBehavior;

    public ShrinkBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the first view with an AppBarLayout.Behavior and the first with a BottomSheetBehavior,
     * and stops early once both are found. Views with other behaviors are skipped, and either pair
     * stays null if no such view exists.
     */
    private void locateDependencies(List<View> list) {
        for (int i = 0, size = list.size(); i < size; ++i) {
            View next = list.get(i);
            CoordinatorLayout.LayoutParams lp =  ((CoordinatorLayout.LayoutParams) next.getLayoutParams());
            CoordinatorLayout.Behavior<?> behavior = lp.getBehavior();
            if ((m_appBarBehavior == null) && (behavior instanceof AppBarLayout.Behavior)) {
                m_appBarBehavior = ((AppBarLayout.Behavior) behavior);
                m_appBarLayout = ((AppBarLayout) next);
                if (m_bottomSheetBehavior != null) {
                    return;
                }
            } else if ((m_bottomSheetBehavior == null) && (behavior instanceof BottomSheetBehavior)) {
                m_bottomSheetBehavior = ((BottomSheetBehavior) behavior);
                m_bottomSheet = next;
                if (m_appBarBehavior != null) {
                    return;
                }
            }
        }
    }

    private void clearDependencies() {
        m_appBarLayout = null;
        m_appBarBehavior = null;
        m_bottomSheet = null;
        m_bottomSheetBehavior = null;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        CoordinatorLayout.LayoutParams lp =  ((CoordinatorLayout.LayoutParams) dependency.getLayoutParams());
        CoordinatorLayout.Behavior<?> behavior = lp.getBehavior();
        // Bottom sheets become dependencies in addition to what the scrolling behavior already
        // depends on, so the coordinator also calls onDependentViewChanged for sheet changes.
        return (behavior instanceof BottomSheetBehavior) || super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {

        if (!super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)) {
            // Nothing to do when super did not measure the child
            return false;
        }

        locateDependencies(parent.getDependencies(child));

        // Both views must exist and must already be laid out, because their offsets and heights
        // are read below; otherwise super's measurement stands and false is returned.
        if (m_appBarLayout == null || m_bottomSheet == null || !m_appBarLayout.isLaidOut() || !m_bottomSheet.isLaidOut()) {
            // still not ready for measurement done all by super
            clearDependencies();
            return false;
        }

        // Starts from super's measured height. For example, 1000 with an unscrolled app bar of
        // scroll range 150 and a collapsed sheet with peek 200 ends as 1000 - 150 - 200 = 650.
        int availableHeight = child.getMeasuredHeight();
        // Appbar not scrolled
        if (m_appBarBehavior.getTopAndBottomOffset() == 0) {
            availableHeight -= m_appBarLayout.getTotalScrollRange();
        }

        int heightSpec = createHeightSpec(child, availableHeight);
        // Measures the child again through the parent with the reduced spec, replacing super's
        // measurement.
        parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightSpec, heightUsed);
        clearDependencies();
        return true;
    }

    /**
     * Target child height from the parent height: subtract the app bar height, add back its scroll
     * range once it has scrolled, then subtract the whole sheet if expanded or its peek height if
     * not. For example, parent 1200, app bar 200 with range 150, scrolled, sheet collapsed with
     * peek 100 gives 1200 - 200 + 150 - 100 = 1050.
     */
    private int calculateHeight(int parentHeight) {
        int availableHeight = parentHeight - m_appBarLayout.getHeight();
        // Appbar scrolled
        if (m_appBarBehavior.getTopAndBottomOffset() != 0) {
            availableHeight += m_appBarLayout.getTotalScrollRange();
        }
        // Bottom sheet opened
        if (m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            return availableHeight - m_bottomSheet.getHeight();
        }
        // Bottom sheet not expanded
        return availableHeight - m_bottomSheetBehavior.getPeekHeight();
    }

    /**
     * heightUsed carries the height still available to the child. A MATCH_PARENT child gets an
     * EXACTLY spec so it fills the reduced height; any other child gets AT_MOST and may be
     * smaller.
     */
    private int createHeightSpec(View child, int heightUsed) {
        int heightSize;
        // Bottom sheet opened
        if (m_bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            // Uses the sheet's measured height, whereas calculateHeight uses its laid-out height.
            heightSize = heightUsed - m_bottomSheet.getMeasuredHeight();
        } else {
            heightSize = heightUsed - m_bottomSheetBehavior.getPeekHeight();
        }
        int heightMode = View.MeasureSpec.AT_MOST;

        int childLayoutHeight = child.getLayoutParams().height;
        if (childLayoutHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightMode = View.MeasureSpec.EXACTLY;
        }

        return View.MeasureSpec.makeMeasureSpec(heightSize, heightMode);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Only MATCH_PARENT and WRAP_CONTENT children are checked; children with a fixed height go
        // straight to super.
        if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            locateDependencies(parent.getDependencies(child));
            // Unlike onMeasureChild, this check does not require the views to be laid out already.
            if (m_appBarLayout == null || m_bottomSheet == null) {
                clearDependencies();
                return super.onDependentViewChanged(parent, child, dependency);
            }
            int desiredHeight = calculateHeight(parent.getHeight());
            switch (lp.height) {
                // A WRAP_CONTENT child with both dependencies present throws
                // UnsupportedOperationException.
                case ViewGroup.LayoutParams.WRAP_CONTENT:
                    // Didn't need it yet. Need to implement before use if needed
                    throw new UnsupportedOperationException(
                            "Child with WRAP_CONTENT is not supported by ShrinkBehavior. It should be implemented if needed.");
                case ViewGroup.LayoutParams.MATCH_PARENT:
                default:
                    // A height mismatch requests a layout so onMeasureChild can recompute the
                    // size, and false reports that this behavior did not itself move or resize the
                    // child.
                    if (desiredHeight != child.getHeight()) {
                        child.requestLayout();
                        clearDependencies();
                        return false;
                    }
            }
            clearDependencies();
            return super.onDependentViewChanged(parent, child, dependency);
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }
}
