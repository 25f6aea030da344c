/*
 * Lays out a RecyclerView's adapter rows top to bottom, starting from a cached first visible row,
 * with sticky rows stacked at the top above the scrolling rows. Sticky rows are the header at
 * position 0 plus the adapter's frozen rows. A vertical scroll shifts the non-sticky children and
 * then calls fillRows, which scraps every child, measures the sticky rows, fills rows downward,
 * closes gaps at the bottom and top, and re-adds the sticky rows last. Horizontal scrolling moves
 * non-static rows by one shared m_horizontalOffset, which addView pushes into each
 * FixedColumnRowLayout. Pinned-mode overscroll past a threshold fires the swipe listener.
 * updateStickyRows reads the adapter that onAdapterChanged stores.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.SwipeableRow;
import atws.shared.util.ViewUtils;
import com.connection.diagnostics.PerformanceTimer;
import config.AppConfig;
import utils.AppLog;

/**
 * Lays out only visible rows, by default represented with {@link FixedColumnRowLayout} - first column is fixed but rest of columns scrollable at once.<br/>
 * Supports horizontal scrolling of columns for rows represented with {@link FixedColumnRowLayout}.<br/>
 * Supports sticky rows that stay on top while the other rows scroll vertically.<br/>
 */
public class FixedColumnTableLayoutManager extends RecyclerView.LayoutManager {

    /**
     * One third of the display width in pixels, computed once when the class loads. In pinned
     * mode, a drag offset beyond plus or minus this value fires a swipe. For example, a 1080 px
     * display gives 356.4.
     */
    private static final float swipeThreshold = (float) (ViewUtils.displayWidth(AppHolder.instance().getContext()) * 0.33);
    /**
     * Subtracted from a sticky row's fixed width when fillRows learns fixedColumnWidth from that
     * row.
     */
    private static final int shadowWidth = ResourceStrings.getDimensionPixelSize(R.dimen.fixed_column_shadow_width);
    /**
     * Three density-independent pixels, converted to pixels. A horizontal offset past this shows
     * the row shadow in updateSwipeState; at density 2 the threshold is 6 px.
     */
    private static final int edgeThreshold = (int) (ViewUtils.density() * 3f);

    /**
     * When set, fillRows starts this timer and logs the elapsed milliseconds at the end of each
     * fill.
     */
    public static PerformanceTimer perfTimer;

    /**
     * Caps how far the rows move in one scrollVerticallyBy call, although the full dy is still
     * reported as consumed.
     */
    private final int maxScrollStep;

    /**
     * Reduced by pad in the three-argument constructor; static rows are laid out exactly this
     * wide.
     */
    private int viewportWidth; // the size of screen or recycler

    private FixedColumnTableLayoutManager.OnSwipeListener swipeListener;

    /**
     * Null during a layout pass, because onLayoutChildren resets it, and true or false for the
     * direction of the current vertical scroll. alignFirstRow and fillRows treat null as "not
     * scrolling".
     */
    private Boolean scrollDown;
    /**
     * Set lazily, once, to whether the layout direction is RTL. When true, rows are anchored to
     * the right edge at viewportWidth, and shadows appear for positive offsets.
     */
    private Boolean isVertical;

    /**
     * Learned from the first suitable FixedColumnRowLayout while it is zero; requestRelayout sets
     * it back to zero.
     */
    private int fixedColumnWidth; // borrowed from FixedColumnRowLayout. 0 means there are no fixed column
    /**
     * Set by requestRelayout so that every row is measured in layoutRow; cleared near the end of
     * fillRows.
     */
    private boolean forceMeasure;
    /**
     * Copied from the adapter. When true, position 0 is a sticky row and findWidestView takes the
     * last child instead of searching.
     */
    private boolean hasHeader;
    /**
     * Set by onRestoreInstanceState so that the next fillRows calls clampHorizontalScroll; cleared
     * inside that method.
     */
    private boolean restorePending;

    /**
     * The adapter with rows to show
     */
    private BaseFixedColumnTableRowAdapter adapter;

    /**
     * Created after the first fill in onLayoutChildren; the vertical scrollbar methods return 0
     * before any children exist.
     */
    private OrientationHelper m_orientationHelper;

    /**
     * Cache visible rows position
     */
    private int m_firstVisibleRow = 0;
    /**
     * Index of the last row passed to layoutRow in fillRows' main fill loop.
     */
    private int m_lastFilledRow = 0;

    /**
     * Scroll offset horizontally. Negative offset means content shifted to left
     */
    private int m_horizontalOffset = 0;

    /**
     * Total measured height of the sticky rows from the last fill; scrolling rows start below this
     * line.
     */
    private int m_headerHeight = 0;
    /**
     * In pinned mode, the horizontal drag the rows could not absorb. It is cleared once a drag is
     * fully absorbed, when a swipe fires, and on touch down.
     */
    private int m_dragOffset = 0;

    /**
     * Passed by onLayoutChildren as the measure flag to fillRows.
     */
    private boolean m_fillOnLayout = true;
    private boolean m_horizontalScrollEnabled = true;
    private boolean m_verticalScrollEnabled = true;
    /**
     * When true, horizontal scrolling is clamped to the widest row and overscroll counts toward a
     * swipe. Otherwise scrollHorizontallyBy reports the whole dx as consumed and moves no rows.
     */
    private boolean m_pinnedScrollEnabled = false;
    /**
     * Unless this is set, scrollVerticallyBy returns 0 and never moves rows.
     */
    private boolean m_stickyEnabled = false;
    /**
     * Number of sticky rows at or before m_firstVisibleRow in the last fill. Those rows are the
     * last children added, which is why offsetRows can skip them by index.
     */
    private int m_stickyCount = 0;
    /**
     * Length of the run of sticky positions 0, 1, 2 and so on; m_firstVisibleRow is never set
     * below it by alignFirstRow or the top-gap fill.
     */
    private int m_headerRowCount = 0;
    /**
     * Set when updateStickyRows has already shifted the first row back, so the next layout pass
     * does not also move firstStart by the change in header height.
     */
    private boolean rowsAdjusted = false;

    /**
     * Sticky positions in insertion order: 0 for the header, then the adapter's frozen indexes.
     * Duplicates are kept.
     */
    private List<Integer> stickyRows = new ArrayList<>();

    /**
     * Auto-measure lets the RecyclerView size itself from its children. With the measurement cache
     * off, measureChild measures again even when the specs have not changed.
     */
    public FixedColumnTableLayoutManager(Context context, int maxScrollStep) {
        this.maxScrollStep = maxScrollStep;
        this.viewportWidth = ViewUtils.screenWidth(context);
        setAutoMeasureEnabled(true);
        setMeasurementCacheEnabled(false);
    }

    public int getFirstVisibleRow() {
        return m_firstVisibleRow;
    }

    public int getLastFilledRow() {
        return m_lastFilledRow;
    }

    public void setOnSwipeListener(FixedColumnTableLayoutManager.OnSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void setPinnedScrollEnabled(boolean pinnedScrollEnabled) {
        this.m_pinnedScrollEnabled = pinnedScrollEnabled;
    }

    public void setStickyEnabled(boolean enabled) {
        m_stickyEnabled = enabled;
    }

    /**
     * Clearing the accumulated overscroll restarts the swipe count from zero.
     */
    public void resetDragOffset() {
        m_dragOffset = 0;
    }

    /**
     * Allows passing a padding that is subtracted from the viewport width
     */
    public FixedColumnTableLayoutManager(Context context, int maxScrollStep, int pad) {
        this(context, maxScrollStep);
        this.viewportWidth = this.viewportWidth - pad;
    }

    /**
     * When a subclass returns true, fillRows leaves rows in place instead of moving them down to
     * close a gap at the bottom.
     */
    protected boolean shouldOffsetRows() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return m_verticalScrollEnabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        return m_horizontalScrollEnabled;
    }

    /**
     * The recycler view locks a gesture to one axis: the other one is switched off until the next
     * touch.
     */
    public void horizontalScroll(boolean enabled) {
        m_horizontalScrollEnabled = enabled;
    }

    public void verticalScroll(boolean enabled) {
        m_verticalScrollEnabled = enabled;
    }

    /**
     * A new gesture starts with no carried-over drag, so a swipe needs a full threshold's worth of
     * drag.
     */
    public void onTouchDown() {
        resetDragOffset();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Resetting scrollDown to null marks this as a layout pass. On such a pass fillRows skips
     * sticky positions at the first row and may move the first row when the header height changes.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        scrollDown = null;
        fillRows(recycler, m_fillOnLayout);
        if (m_orientationHelper == null) {
            m_orientationHelper = OrientationHelper.createOrientationHelper(this, RecyclerView.VERTICAL);
        }
    }

    /**
     * Only the first row index and the horizontal offset are kept; everything else is rebuilt on
     * the next layout.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putInt("first_visible_row", m_firstVisibleRow);
        bundle.putInt("horizontal_offset", m_horizontalOffset);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other Parcelable type is ignored and leaves the state unchanged.
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            this.m_firstVisibleRow = b.getInt("first_visible_row");
            this.m_horizontalOffset = b.getInt("horizontal_offset");
            // flag to clamp x-offset on the next layout
            this.restorePending = true;
            requestLayout();
        }
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (isVertical == null) {
            isVertical = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        int parentEnd = getWidth();
        int deltaAccepted;

        // The accepted delta keeps the widest row's left edge from passing 0 and its right edge
        // from passing the parent width. With dx -50 and left -30, min(20, 0) is 0, so -30 is
        // accepted. With dx 50, right 1100 and width 1080, 20 is accepted.
        if (m_pinnedScrollEnabled) {
            View t = findWidestView();
            if (t != null) {
                if (dx < 0) {
                    int start = getDecoratedLeft(t);
                    deltaAccepted = start - Math.min(start - dx, 0);
                } else {
                    int end = getDecoratedRight(t);
                    deltaAccepted = end - Math.max(end - dx, parentEnd);
                }
            } else {
                deltaAccepted = 0;
            }

            // shift rows horizontally by the accepted delta
            scrollRowsBy(deltaAccepted);

            for (int i = getChildCount() - 1; i >= 0; i--) {
                updateSwipeState(getChildAt(i), isVertical);
            }

            // The part of dx that was not absorbed accumulates, so in the example above the drag
            // grows by 30 per event until it passes swipeThreshold. A fully absorbed delta resets
            // it to 0.
            m_dragOffset = deltaAccepted != dx ? m_dragOffset + dx - deltaAccepted : 0;

            Boolean toDown = null;
            // Under RTL, a positive drag maps to false; otherwise a positive drag maps to true.
            // The value reaches the listener as towardLeft.
            if (isVertical) {
                if (m_dragOffset > swipeThreshold) {
                    toDown = false;
                } else if (m_dragOffset < -swipeThreshold) {
                    toDown = true;
                }
            } else {
                if (m_dragOffset > swipeThreshold) {
                    toDown = true;
                } else if (m_dragOffset < -swipeThreshold) {
                    toDown = false;
                }
            }
            if (toDown != null) {
                m_dragOffset = 0;
                // The parent is cast to OneWayScrollPaceableRecyclerView, so this path needs at
                // least one attached child.
                View v = getChildAt(0);
                if (v != null) {
                    final OneWayScrollPaceableRecyclerView r = (OneWayScrollPaceableRecyclerView) v.getParent();
                    // No swipe fires while a fling is settling, although the drag offset has
                    // already been cleared.
                    if (r.getScrollState() != RecyclerView.SCROLL_STATE_SETTLING) {
                        final Boolean fToDown = toDown;
                        // Pinned mode stays off until the posted task runs, so scroll events in
                        // between take the unclamped path. The task stops the scroll, notifies the
                        // listener, and then turns pinned mode back on.
                        m_pinnedScrollEnabled = false;
                        r.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                r.stopScroll();
                                notifySwipe(fToDown);
                                m_pinnedScrollEnabled = true;
                            }
                        });
                        // Reporting 0 consumes nothing for the event that triggered the swipe.
                        return 0;
                    }
                }
            }
        } else {
            deltaAccepted = dx;
        }

        return deltaAccepted;
    }

    /**
     * Scroll the content of all rows by the given amount horizontally.
     *
     * @param delta delta to move
     */
    private void scrollRowsBy(int delta) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // skip fixed
            if (child instanceof FixedColumnScreenWidthRowLayout) {
                continue;
            }

            boolean offsetRequired = true;
            if (child instanceof FixedColumnRowLayout) {
                FixedColumnRowLayout fixedChild = (FixedColumnRowLayout) child;
                offsetRequired = !fixedChild.isStatic();

                if (offsetRequired) {
                    fixedChild.scrollContentBy(delta);
                }
            }

            if (offsetRequired) {
                child.offsetLeftAndRight(-delta);
            }
        }
        m_horizontalOffset -= delta;
    }

    /**
     * Scrolls the non-sticky rows vertically, keeping sticky rows in place.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (m_stickyEnabled) {
            if (dy > 0) {
                scrollDown = true;

                // The child count includes the sticky children, which is why the check below
                // subtracts m_stickyCount.
                int lastVisibleRow = m_firstVisibleRow + getChildCount() - 1;
                int lastRow = getItemCount();
                //check if last row is visible
                if (lastVisibleRow - m_stickyCount + /*include always visible*/ 1 >= lastRow) {
                    View lastView = findLastVisibleView();
                    if (lastView != null) {
                        int bottomOverflow = lastView.getBottom() - getHeight();
                        // If the last view already ends inside the viewport, dy becomes 0 and
                        // scrolling stops.
                        dy = bottomOverflow <= 0 ? 0 : Math.min(bottomOverflow, dy);
                    } else {
                        dy = 0;
                    }
                }
            } else {
                scrollDown = false;

                // Near the top, dy is limited so the first row's top does not drop below the
                // header. With top 80, header 100 and dy -50, the result is max(-20, -50), which
                // is -20.
                if (m_firstVisibleRow <= m_headerRowCount) {
                    View firstView = findFirstVisibleView();
                    if (firstView != null) {
                        dy = Math.max(firstView.getTop() - m_headerHeight, dy);
                    } else {
                        dy = 0;
                    }
                }
            }

            // For example, with maxScrollStep 200 a dy of 350 moves rows by only 200, yet 350 is
            // returned.
            int firstVisibleRowOffset = dy > maxScrollStep ? maxScrollStep : (dy < -maxScrollStep ? -maxScrollStep : dy);
            if (firstVisibleRowOffset != 0) {
                offsetRows(-firstVisibleRowOffset, true); //shift non-sticky rows
                // Finds the new top row from the already-moved children. The refill after it
                // measures every row only when the number of sticky rows at or before that row
                // differs from m_stickyCount.
                alignFirstRow();
                // check if all rows are sticky
                fillRows(recycler, stickyRowsUpTo(m_firstVisibleRow).size() != m_stickyCount);
            }

            return dy;
        }

        return 0;
    }

    /**
     * fillRows adds the sticky rows last, so withoutSticky skips the last m_stickyCount children.
     */
    private void offsetRows(int offset, boolean withoutSticky) {
        int stickyCount = withoutSticky ? m_stickyCount : 0;
        for (int i = getChildCount() - 1 - stickyCount; i >= 0; i--) {
            View v = getChildAt(i);
            v.offsetTopAndBottom(offset);
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // The first and last visible views exclude the sticky rows, whose count and height are
        // also passed so that the scrollbar ignores them.
        if (getChildCount() == 0) {
            return 0;
        }

        return ScrollMath.computeScrollOffset(state, m_orientationHelper, findFirstVisibleView(), findLastVisibleView(), this, true, false, m_stickyCount, m_headerHeight);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }

        return ScrollMath.computeScrollExtent(state, m_orientationHelper, this.findFirstVisibleView(), this.findLastVisibleView(), this, true);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }

        return ScrollMath.computeScrollRange(state, m_orientationHelper, this.findFirstVisibleView(), this.findLastVisibleView(), this, true, m_stickyCount);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        // The offset is negative when content is shifted left, so negating it gives a non-negative
        // scrollbar position.
        return -m_horizontalOffset;
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        // The fixed column does not scroll, so its width is left out of the visible extent.
        return this.getWidth() - fixedColumnWidth;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        View v = findWidestView();
        if (v != null) {
            if (v instanceof FixedColumnRowLayout) {
                FixedColumnRowLayout r = (FixedColumnRowLayout) v;
                return r.getHorizontalScrollRange();
            } else {
                return v.getWidth();
            }
        }
        return 0;
    }

    /**
     * Scrolls RecyclerView to specified row, make that row first top visible one.
     *
     * @param row
     */
    public void scrollToRow(int row) {
        // An out-of-range row is ignored. A valid row becomes the first row, and the requested
        // layout fills the screen downward from it.
        if (row < getItemCount() && row >= 0) {
            m_firstVisibleRow = row;
            forceRelayout = true;
            requestLayout();
        }
    }

    private boolean forceRelayout = false;

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Every child is removed. An adapter that is not a BaseFixedColumnTableRowAdapter leaves
        // the cached adapter and header fields unchanged.
        removeAllViews();
        if (newAdapter instanceof BaseFixedColumnTableRowAdapter) {
            this.adapter = (BaseFixedColumnTableRowAdapter) newAdapter;
            this.hasHeader = this.adapter.hasHeader();
            if (!this.hasHeader) {
                // Without a header, the fixed column width comes from the adapter's cells; with a
                // header, it is learned later from a laid-out row.
                this.fixedColumnWidth = this.adapter.computeCellsWidth(this.adapter.getModel());
            }
            this.m_stickyCount = 0;

            // start with 1 to skip the header row, which is rendered as a sticky row
            if (hasHeader) {
                this.m_firstVisibleRow = 1;
            }
        }
        updateStickyRows();
    }

    /**
     * Updates the first visible row index from the top most visible view, skipping sticky rows.
     */
    private void alignFirstRow() {
        View firstView = findFirstVisibleView();

        if (firstView != null) {
            int firstRowIndex = getPosition(firstView);
            List<Integer> visibleStickyRows = stickyRowsUpTo(m_firstVisibleRow);

            // While the top index is a sticky position, it steps one row in the scroll direction;
            // on a layout pass the loop stops at once. With sticky rows {0, 3}, scrolling down
            // from position 3 gives 4.
            while (visibleStickyRows.contains(firstRowIndex)) {
                if (scrollDown == null) {
                    break;
                } else if (scrollDown) {
                    firstRowIndex += 1;
                } else {
                    firstRowIndex -= 1;
                }
            }

            // When the top view starts below the header, stepping back one row lets fillRows place
            // that earlier row ending at this view's top, filling the gap.
            if (firstView.getTop() > m_headerHeight) {
                firstRowIndex -= 1;
            }

            m_firstVisibleRow = firstRowIndex >= m_headerRowCount ? firstRowIndex : m_headerRowCount;
        }
    }

    /**
     * @return most bottom view
     */
    private View findLastVisibleView() {
        // Picks the child that starts above the bottom edge and has the lowest bottom.
        View lastView = null;
        int height = getHeight();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v.getTop() < height && (lastView == null || lastView.getBottom() < v.getBottom())) {
                lastView = v;
            }
        }
        return lastView;
    }

    /**
     * @return the top most visible view
     */
    private View findFirstVisibleView() {
        // Picks the child with the smallest top among those whose bottom is below the header line;
        // ties go to the taller view. Sticky rows end at or above m_headerHeight, so they are
        // never chosen.
        View firstView = null;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v.getBottom() > m_headerHeight && (firstView == null || firstView.getTop() > v.getTop() || (firstView.getTop() == v.getTop() && firstView.getBottom() < v.getBottom()))) {
                firstView = v;
            }
        }
        return firstView;
    }

    /**
     * @return the last child when there is a header, otherwise the visible view with the largest width
     */
    private View findWidestView() {
        View v = null;
        int max = 0;
        int count = getChildCount();
        // With a header, the last child is taken, which after fillRows is the last sticky row
        // added.
        if (this.hasHeader) {
            count--;
            v = getChildAt(count);
        } else {
            for (int i = 0; i < count; i++) {
                View temp = getChildAt(i);
                if (temp.getVisibility() != View.GONE) {
                    int totalWidth = temp.getWidth();
                    if (totalWidth > max) {
                        max = totalWidth;
                        v = temp;
                    }
                }
            }
        }
        return v;
    }

    /**
     * Rebuilds every child. When measure is true, every row is measured; otherwise only rows
     * outside the previously visible range are measured, and the others keep their current bounds.
     */
    private void fillRows(RecyclerView.Recycler recycler, boolean measure) {
        if (isVertical == null) {
            isVertical = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        if (perfTimer != null) {
            perfTimer.start();
        }

        // get the original boundaries and view stats
        View currentFirstView = findFirstVisibleView();
        View currentLastView = findLastVisibleView();

        // With no previous view, MAX_VALUE and 0 make every row count as outside the old range, so
        // all rows are measured.
        int originalFirst = currentFirstView == null ? Integer.MAX_VALUE : getPosition(currentFirstView);
        int originalLast = currentLastView == null ? 0 : getPosition(currentLastView);
        // The previous top is kept so that rows refill at the same place after offsetRows has
        // moved them.
        int firstStart = currentFirstView != null ? getDecoratedTop(currentFirstView) : 0;

        // Every child goes to scrap and is fetched again below; whatever is left in scrap is
        // recycled at the end.
        detachAndScrapAttachedViews(recycler);

        // fill in sticky rows first
        List<Integer> stickyList = stickyRowsUpTo(m_firstVisibleRow);
        m_stickyCount = stickyList.size();
        List<View> stickyRows = new ArrayList<View>();

        // sticky fill
        int stickyHeight = 0;
        boolean hasFixed = false;
        for (Integer position : stickyList) {
            View v;
            try {
                v = recycler.getViewForPosition(position);
            } catch (IndexOutOfBoundsException iob) {
                AppLog.info(iob.getMessage());
                requestLayout();
                return;
            }
            if (measure) {
                // Sticky rows without their own fixed width take the table's width, so their first
                // column lines up.
                if (v instanceof FixedColumnRowLayout && fixedColumnWidth > 0) {
                    FixedColumnRowLayout r = (FixedColumnRowLayout) v;
                    if (r.getFixedWidth() == 0) {
                        r.setFixedWidth(fixedColumnWidth);
                    }
                }

                measureChild(v, 0, 0);
            }

            stickyHeight += getDecoratedMeasuredHeight(v);
            // When the width is still unknown, it is learned from a sticky row minus the shadow
            // width, and hasFixed makes the sticky rows measure again before they are laid out.
            if (fixedColumnWidth == 0 && v instanceof FixedColumnRowLayout) {
                fixedColumnWidth = ((FixedColumnRowLayout) v).getFixedWidth() - shadowWidth;
                hasFixed = true;
            }

            stickyRows.add(v);
        }

        // On a layout pass without a header, and not right after updateStickyRows, the first row
        // follows the change in sticky height. For example, a growth from 100 to 160 moves a top
        // of 100 to 160.
        if (scrollDown == null && !this.hasHeader && stickyHeight != m_headerHeight && !rowsAdjusted) {
            firstStart += stickyHeight - m_headerHeight;
        }
        rowsAdjusted = false;
        m_headerHeight = stickyHeight;
        // With no previous rows, filling starts directly under the sticky rows.
        firstStart = currentFirstView == null ? m_headerHeight : firstStart;

        int fillHeight = getHeight();
        int rowCount = getItemCount();

        // skip sticky rows for the first visible row
        if (scrollDown == null) {
            // Only on a layout pass, since alignFirstRow already skipped sticky rows while
            // scrolling. With sticky rows {0, 1}, a first row of 1 becomes 2.
            while (stickyList.contains(m_firstVisibleRow)) {
                m_firstVisibleRow += 1;
            }
        }
        if (m_firstVisibleRow >= rowCount) {
            boolean log = AppConfig.isDemoMode();
            if (log) {
                AppLog.info(" all visible rows removed at once: m_firstVisibleRow=" + m_firstVisibleRow + "; itemCount=" + rowCount);
            }
            // The first row is pulled back to the last item only when there are more rows than
            // sticky ones; otherwise the fill loop lays out nothing.
            if (rowCount > stickyList.size()) {
                m_firstVisibleRow = rowCount - 1;
                if (log) {
                    AppLog.info("  make at least one last row visible on the screen: set m_firstVisibleRow to " + m_firstVisibleRow);
                }
            }
        }
        // Starts from the previous value, so m_lastFilledRow stays the same if no row is laid out.
        int lastFilled = m_lastFilledRow;
        int row = m_firstVisibleRow;
        int currentTop = firstStart;

        // fill the screen with rows
        while (currentTop < fillHeight && row < rowCount) {
            // remeasure rows outside the previously visible range
            boolean forceRemeasure = measure || row - 1 >= originalLast || row <= originalFirst;
            // With an old range of 5 to 12, rows 5 and 13 are measured, while rows 6 to 12 are
            // reused at the positions offsetRows gave them.
            try {
                lastFilled = row;
                int nextTop = layoutRow(recycler, row, currentTop, forceRemeasure, isVertical);
                currentTop = nextTop;
                row++;
            } catch (IndexOutOfBoundsException iob) {
                // A stale position restarts the next layout from row 0.
                AppLog.info(iob.getMessage());
                m_firstVisibleRow = 0;
                requestLayout();
                return;
            }
        }
        if (lastFilled != m_lastFilledRow) {
            m_lastFilledRow = lastFilled;
        }

        // let try to absorb empty space at the bottom
        currentLastView = findLastVisibleView();

        if (currentLastView != null) {
            int lastViewBottom = getDecoratedBottom(currentLastView);
            int candidatePosition = getPosition(currentLastView);

            // if bottom of last visible row above recycler bottom - we have empty area/gap at the bottom
            if (lastViewBottom < fillHeight && candidatePosition >= (rowCount - 1)) {
                boolean log = AppConfig.isDemoMode();
                if (log && m_firstVisibleRow > 0) {
                    AppLog.info(" bottom of last visible row is above recycler bottom = we have empty area/gap at the bottom");
                    AppLog.info("  lastBottom=" + lastViewBottom + "; height=" + fillHeight + "; m_firstVisibleRow=" + m_firstVisibleRow + "; m_stickyHeadersOnScreen=" + m_stickyCount);
                }

                // Rows move down only when the first row is past the sticky count. A last bottom
                // of 900 in a 1000 px view gives dy 100, and the loop below then fills any gap
                // this opens at the top.
                if (m_firstVisibleRow > m_stickyCount) {
                    int dy = -lastViewBottom + fillHeight;
                    if (log) {
                        AppLog.info("   move all rows down: dy=" + dy);
                    }
                    if (!shouldOffsetRows()) {
                        offsetRows(dy, false);
                    }
                }
            }
        }
        forceRelayout = false;

        // while there is a gap between the header and the first visible row - lay out the previous rows
        currentFirstView = findFirstVisibleView();
        // Each earlier row is laid out ending at the current top view's top. It becomes the last
        // child, so getChildAt(count - 1) is the new top view. The loop stops at m_headerRowCount.
        while (currentFirstView != null && getDecoratedTop(currentFirstView) > m_headerHeight && m_firstVisibleRow > m_headerRowCount) {
            m_firstVisibleRow -= 1;
            layoutRow(recycler, m_firstVisibleRow, getDecoratedTop(currentFirstView), true, isVertical);
            currentFirstView = getChildAt(getChildCount() - 1);
        }
        // At the first rows, any remaining gap is closed by moving every row up to the header's
        // bottom line.
        if (currentFirstView != null && getDecoratedTop(currentFirstView) > m_headerHeight && m_firstVisibleRow <= m_headerRowCount) {
            offsetRows(-getDecoratedTop(currentFirstView) + m_headerHeight, false);
        }

        // add and lay out sticky rows on top
        int nextTop = 0;
        // Sticky rows are added after all other rows, so they draw over the scrolling rows, and
        // offsetRows finds them at the end. They are laid out from top 0 downward only when
        // measure is true.
        for (View s : stickyRows) {
            addView(s);
            updateSwipeState(s, isVertical);
            if (hasFixed) {
                s.measure(0, 0);
            }
            if (measure) {
                boolean isStatic = s instanceof FixedColumnScreenWidthRowLayout;
                if (!isStatic && s instanceof FixedColumnRowLayout) {
                    isStatic = ((FixedColumnRowLayout) s).isStatic();
                }
                int width;
                int left;
                int right;
                if (isStatic) {
                    width = viewportWidth;
                } else {
                    width = getDecoratedMeasuredWidth(s);
                }
                // Under RTL, a scrollable sticky row is anchored at viewportWidth plus the offset
                // and extends to the left by its width.
                if (isVertical) {
                    if (isStatic) {
                        right = viewportWidth;
                    } else {
                        right = viewportWidth + m_horizontalOffset;
                    }
                    left = right - width;
                } else {
                    if (isStatic) {
                        left = 0;
                    } else {
                        left = m_horizontalOffset;
                    }
                    right = width + left;
                }

                int bottom = nextTop + getDecoratedMeasuredHeight(s);
                layoutDecoratedWithMargins(s, left, nextTop, right, bottom);
                nextTop = bottom;
            }
        }

        forceMeasure = false;

        // After a restore, the rows are clamped toward the right edge under RTL and toward the
        // left edge otherwise.
        if (restorePending) {
            clampHorizontalScroll(isVertical);
        }

        List<RecyclerView.ViewHolder> scrapList = recycler.getScrapList();
        if (!scrapList.isEmpty()) {
            // Rows that were scrapped and not reused this pass are no longer visible, so they go
            // back to the recycler pool.
            for (int i = scrapList.size() - 1; i >= 0; --i) {
                RecyclerView.ViewHolder vh = scrapList.get(i);
                recycler.recycleView(vh.itemView);
            }
        }

        if (perfTimer != null) {
            AppLog.info("fill in " + perfTimer.elapsedNanos() / 1000000L + "ms");
        }

    }

    /**
     * Move columns to sync right or left edge for the screen.
     * If we have multiple rows - do adjustments based on the most close one to the edge
     *
     * @param toRightEnd whether to align to the right edge
     */
    private void clampHorizontalScroll(boolean toRightEnd) {
        int transition;
        int edge;
        int count = getChildCount();

        if (count > 0) {
            // The edge starts just outside the viewport, so any row end inside it replaces the
            // starting value.
            edge = toRightEnd ? viewportWidth + 1 : -1;

            // search for the scrollable end closest to the edge
            for (int i = 0; i < count; i++) {
                transition = 0;
                View v = getChildAt(i);

                if (v instanceof FixedColumnRowLayout) {
                    // For left alignment, a positive scrollable end is made absolute by adding the
                    // row's left; for right alignment, an end of 0 counts as none and is replaced
                    // with MAX_VALUE.
                    transition = ((FixedColumnRowLayout) v).getScrollableEnd();
                    if (!toRightEnd && transition > 0) {
                        transition += v.getLeft();
                    }
                    if (toRightEnd && transition == 0) {
                        transition = Integer.MAX_VALUE;
                    }
                } else {
                    transition = toRightEnd ? v.getLeft() : v.getRight();
                }
                // Right alignment keeps the smallest value and left alignment the largest, so the
                // row closest to its edge decides.
                edge = toRightEnd ? Math.min(edge, transition) : Math.max(edge, transition);
            }

            // act only when the edge is within the viewport
            if ((toRightEnd && edge < viewportWidth) || (!toRightEnd && edge > 0)) {
                int w = getWidth();
                // Right case: with edge 900 and offset 300, scrollRowsBy(300) brings the offset to
                // 0. Left case: with width 1000, edge 700 and offset -500, scrollRowsBy(-300)
                // leaves the offset at -200.
                if (toRightEnd && edge > 0 && m_horizontalOffset > 0) {
                    scrollRowsBy(Math.min(edge, m_horizontalOffset));
                } else if (!toRightEnd && w - edge > 0 && m_horizontalOffset < 0) {
                    scrollRowsBy(-Math.min(w - edge, -m_horizontalOffset));
                }
            }
        }
        // Cleared even when there are no children, so the clamp runs at most once per restore.
        restorePending = false;
    }

    /**
     * Fetches and adds the row's view, measuring it when asked or when forceMeasure is set, and
     * returns its bottom as the next row's top. It places the view only when forceMeasurement is
     * true; otherwise the view keeps its previous bounds.
     */
    private int layoutRow(RecyclerView.Recycler recycler, int row, int currentTop, boolean forceMeasurement, boolean toRight) {
        View v = recycler.getViewForPosition(row);
        addView(v);
        int left = 0;
        if (forceMeasurement || forceMeasure) {
            measureChild(v, 0, 0);
        }
        updateSwipeState(v, toRight);

        if (fixedColumnWidth == 0) {
            int viewType = getItemViewType(v);
            // do not use heading or split layout
            if (viewType != 1 && viewType != 2 && v instanceof FixedColumnRowLayout) {
                fixedColumnWidth = ((FixedColumnRowLayout) v).getFixedWidth();
            }
        }

        boolean isStatic = v instanceof FixedColumnScreenWidthRowLayout;
        if (!isStatic && v instanceof FixedColumnRowLayout) {
            isStatic = ((FixedColumnRowLayout) v).isStatic();
        }

        int right;
        // RTL example: with viewport 1000, offset 0 and width 1400, right is 1000 and left is
        // -400. LTR example: with offset -200, right is max(1400, 1200) - 200, which is 1200.
        // Either way, a scrollable row always reaches the far viewport edge.
        if (toRight) {
            right = isStatic ? viewportWidth : viewportWidth + m_horizontalOffset;
            left = right - (isStatic ? viewportWidth : Math.max(getDecoratedMeasuredWidth(v), right));
        } else {
            if (!isStatic) {
                left = m_horizontalOffset;
            }
            right = (isStatic ? viewportWidth : Math.max(getDecoratedMeasuredWidth(v), viewportWidth - left)) + left;
        }
        int blockHeight = getDecoratedMeasuredHeight(v);
        int top;
        int bottom;

        // the first visible row below the header is placed above the given position
        if (row == m_firstVisibleRow && currentTop > m_headerHeight) {
            // For example, with currentTop 300, header 100 and height 60, the row spans 240 to
            // 300.
            top = currentTop - blockHeight;
            bottom = currentTop;
        } else {
            top = currentTop;
            bottom = currentTop + blockHeight;
        }

        if (forceMeasurement) {
            layoutDecoratedWithMargins(v, left, top, right, bottom);
        }
        return bottom;
    }

    /**
     * Each FixedColumnRowLayout receives the shared offset, the fixed width and the current width
     * as it is added, so rows brought in after a scroll line up with those already shown.
     */
    @Override
    public void addView(View v) {
        super.addView(v);
        if (v instanceof FixedColumnRowLayout) {
            FixedColumnRowLayout r = (FixedColumnRowLayout) v;
            ((FixedColumnRowLayout) v).setHorizontalOffset(m_horizontalOffset);
            r.setFixedWidth(fixedColumnWidth);
            r.setViewportWidth(getWidth());
        }
        if (v instanceof FixedColumnScreenWidthRowLayout) {
            v.getLayoutParams().width = viewportWidth;
        }
    }

    /**
     * Does nothing when no listener is set.
     */
    private void notifySwipe(boolean towardLeft) {
        if (swipeListener != null) {
            swipeListener.onSwipe(towardLeft);
        }
    }

    /**
     * Marks a swipeable row as swiped when the horizontal offset passes the edge threshold.
     *
     * @param v
     * @param toRight
     */
    private void updateSwipeState(View v, boolean toRight) {
        // Toggles the row's shadow rather than any swipe state: it shows when the offset passes
        // edgeThreshold in the direction that hides columns (positive under RTL, negative
        // otherwise).
        if (v instanceof SwipeableRow) {
            ((SwipeableRow) v).setShadowVisible((toRight && m_horizontalOffset > edgeThreshold) || (!toRight && m_horizontalOffset < -edgeThreshold));
        }
    }

    /**
     * Does not request a layout by itself. On the next fill the fixed width is learned again and
     * every row is measured; hard also resets the horizontal scroll to 0.
     */
    public void requestRelayout(boolean hard) {
        fixedColumnWidth = 0;
        forceMeasure = true;
        if (hard) {
            m_horizontalOffset = 0;
        }
    }

    public void setFillOnLayout(boolean fillOnLayout) {
        m_fillOnLayout = fillOnLayout;
    }

    /**
     * Direction to scroll in order to reach the target position.
     *
     * @param targetPosition
     */
    private PointF computeScrollVectorForPosition(int targetPosition) {
        // The direction is taken relative to the cached first row, not to child positions; null
        // with no children stops the smooth scroller from steering.
        if (getChildCount() == 0) {
            return null;
        } else {
            int firstChildPos = m_firstVisibleRow;
            int direction = targetPosition < firstChildPos ? -1 : 1;
            return new PointF(0.0F, (float) direction);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return FixedColumnTableLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }
        };

        // The target is shifted by the leading sticky rows, so callers pass positions that exclude
        // them.
        linearSmoothScroller.setTargetPosition(position + m_headerRowCount);
        startSmoothScroll(linearSmoothScroller);
    }

    /**
     * Keeps the current first visible row after rows are removed, i.e. updates m_firstVisibleRow
     *
     * @param positionStart position to start removal
     * @param itemCount     how many items to remove
     */
    public void onRowsRemoved(int positionStart, int itemCount) {
        // Only removals that start before the first row move it, and the removed rows at or after
        // it are not counted. With first row 10 and 5 rows removed from 8, diff is 3, so the first
        // row becomes 8.
        if (positionStart < m_firstVisibleRow) {
            int endPosition = positionStart + itemCount - 1;
            if (endPosition >= m_firstVisibleRow) {
                int diff = (endPosition - m_firstVisibleRow + 1);
                itemCount = itemCount - diff;
            }
            // update offset
            m_firstVisibleRow = Math.max(m_firstVisibleRow - itemCount, 0);
        }
    }

    public void updateStickyRows() {
        stickyRows.clear();
        if (hasHeader) {
            stickyRows.add(0);
        }
        List<Integer> frozen = adapter.getFrozenRowIndexes();
        if (frozen != null) {
            stickyRows.addAll(frozen);
        }
        m_headerRowCount = 0;
        // count the leading consecutive sticky rows
        for (int i = 0; i < stickyRows.size(); i++) {
            // Counts index i while position i is sticky. Sticky rows {0, 1, 2, 5} give a header
            // row count of 3.
            int index = i;
            if (stickyRows.contains(index)) {
                m_headerRowCount++;
            } else {
                break;
            }
        }

        // if fewer rows are sticky now - shift the first visible row back
        int stickOffset = stickyRowsUpTo(m_firstVisibleRow).size();
        // m_stickyCount still holds the count from the last fill. If it was 3 and is now 1, a
        // first row of 5 moves back to 3.
        if (m_stickyCount > stickOffset) {
            m_firstVisibleRow -= (m_stickyCount - stickOffset);
            rowsAdjusted = true;
        }

        requestLayout();
    }

    /**
     * Returns sticky positions up to and including last, in stickyRows order.
     */
    private List<Integer> stickyRowsUpTo(int last) {
        ArrayList<Integer> list = new ArrayList<>();
        for (Integer sticky : stickyRows) {
            if (sticky <= last) {
                list.add(sticky);
            }
        }
        return list;
    }

    /**
     * Receives the direction value chosen in scrollHorizontallyBy.
     */
    public interface OnSwipeListener {
        /**
         * Called when a horizontal drag passes the swipe threshold
         */
        void onSwipe(boolean towardLeft);
    }

    /**
     * Estimates the scrollbar from the average row height across the laid-out span of non-sticky
     * rows.
     */
    private static class ScrollMath {
        /**
         * The sticky rows shown on top are no part of what scrolls: their count and height are left out.
         */
        static int computeScrollOffset(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild, RecyclerView.LayoutManager lm, boolean smoothScrollbarEnabled, boolean reverseLayout, int stickyCount, int stickyHeight) {
            // Example: 100 items with 2 sticky give 98. A start at position 12 gives minPos 10,
            // and 700 px over 10 rows averages 70. With a header of 120 and a start top of 110,
            // the offset is 10 × 70 + 10 = 710.
            int itemCount = state.getItemCount() - stickyCount;
            if (lm.getChildCount() != 0 && itemCount != 0 && startChild != null && endChild != null) {
                int minPos = Math.min(lm.getPosition(startChild), lm.getPosition(endChild)) - stickyCount;
                int maxPos = Math.max(lm.getPosition(startChild), lm.getPosition(endChild)) - stickyCount;
                int itemsBefore = reverseLayout ? Math.max(0, itemCount - maxPos - 1) : Math.max(0, minPos);
                if (!smoothScrollbarEnabled) {
                    return itemsBefore;
                } else {
                    int laidOutArea = Math.abs(orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild));
                    int itemRange = Math.abs(lm.getPosition(startChild) - lm.getPosition(endChild)) + 1;
                    float avgSizePerRow = (float) laidOutArea / (float) itemRange;
                    return Math.round((float) itemsBefore * avgSizePerRow + (float) (orientation.getStartAfterPadding() + stickyHeight - orientation.getDecoratedStart(startChild)));
                }
            }
            return 0;
        }

        /**
         * Returns the pixel span from the first row's top to the last row's bottom, capped at the
         * total space.
         */
        static int computeScrollExtent(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild, RecyclerView.LayoutManager lm, boolean smoothScrollbarEnabled) {
            if (lm.getChildCount() != 0 && state.getItemCount() != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    return Math.abs(lm.getPosition(startChild) - lm.getPosition(endChild)) + 1;
                } else {
                    int extend = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild);
                    return Math.min(orientation.getTotalSpace(), extend);
                }
            }
            return 0;
        }

        /**
         * The average row height times the non-sticky count, for example 70 × 98 = 6860.
         */
        static int computeScrollRange(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild, RecyclerView.LayoutManager lm, boolean smoothScrollbarEnabled, int stickyCount) {
            int itemCount = state.getItemCount() - stickyCount;
            if (lm.getChildCount() != 0 && itemCount != 0 && startChild != null && endChild != null) {
                if (!smoothScrollbarEnabled) {
                    return itemCount;
                } else {
                    int laidOutArea = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild);
                    int laidOutRange = Math.abs(lm.getPosition(startChild) - lm.getPosition(endChild)) + 1;
                    return (int) ((float) laidOutArea / laidOutRange * (float) itemCount);
                }
            }
            return 0;
        }
    }
}
