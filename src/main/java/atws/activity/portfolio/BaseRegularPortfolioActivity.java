/*
 * Shared base for portfolio table screens that keeps the table's viewport in step with scrolling.
 * A scroll listener sends the first visible row to onViewportPositionChanged and sets the subclass
 * adapter's scrolling flag. Reports made while a fling settles are held back until the list goes
 * idle. viewportSynch pushes the current first visible row to the adapter's viewport host, with a
 * force flag.
 */
package atws.activity.portfolio;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;

import atws.activity.base.PortfolioDataHost;
import atws.activity.base.PortfolioSelectionHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.PortfolioViewportHost;
import atws.shared.activity.config.ConfigItemsHost;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.ScrollableTableHost;
import atws.shared.util.ViewUtils;

public abstract class BaseRegularPortfolioActivity<T extends BaseSubscription<?>> extends BasePortfolioActivity<T> implements PortfolioDataHost, PortfolioSelectionHost, PortfolioViewportHost, ConfigItemsHost, ScrollableTableHost {

    private int m_viewportRowsCount; // rows within viewport
    /**
     * Computes the row count lazily from the screen height. Any value under 12, including the
     * initial 0, is recomputed on every call, so only a result of 12 or more stays cached.
     */
    public int getViewportRowsCount() {
        if (m_viewportRowsCount < 12) {
            m_viewportRowsCount = ViewUtils.calculateRowsCount(ViewUtils.getScreenHeight(this), true);
        }
        return m_viewportRowsCount;
    }

    /**
     * Reads the first visible row from the layout manager and passes it, with force, to the
     * adapter's viewport host. The layout manager must be a FixedColumnTableLayoutManager or the
     * cast throws.
     */
    public void viewportSynch(boolean force) {
        OneWayScrollPaceableRecyclerView mListView = getRecyclerView();
        int visiblePosition = ((FixedColumnTableLayoutManager)mListView.getLayoutManager()).getFirstVisibleRow();
        regularPortfolioAdapter().getViewportHost().syncViewport(visiblePosition, force);
    }

    @Override
    public Activity activity() {
        return this;
    }

    /**
     * Target of the scrolling flag and of viewport syncs, so it must be non-null before the scroll
     * listener gets events.
     */
    protected abstract RegularPortfolioAdapter regularPortfolioAdapter();

    public class ViewportScrollListener extends RecyclerView.OnScrollListener {
        /**
         * Last state from onScrollStateChanged, which onScrolled reads to tell settling apart from
         * dragging or idle.
         */
        private int scrollState;
        /**
         * Set by a scroll during settling and cleared once idle delivers the held-back report, so
         * each settle ends in one report.
         */
        private boolean pendingIdleViewportUpdate;
        private boolean ignoreScroll = false;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            scrollState = newState;
            // A scroll held back during settling is reported here once the list comes to rest,
            // before the scrolling flag is cleared.
            if (pendingIdleViewportUpdate && newState == RecyclerView.SCROLL_STATE_IDLE) {
                pendingIdleViewportUpdate = false;
                reportViewportPosition(recyclerView);
            }

            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                regularPortfolioAdapter().setScrolling(true);
                AppLog.debug("onScroll SCROLL_STATE_DRAGGING");
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                regularPortfolioAdapter().setScrolling(false);
                AppLog.debug("onScroll SCROLL_STATE_IDLE");
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (ignoreScroll) {
                return;
            }

            // While settling, scrolls only mark a pending report; during dragging or idle they
            // report at once and drop any pending one.
            if (scrollState == RecyclerView.SCROLL_STATE_SETTLING) {
                pendingIdleViewportUpdate = true;
            } else {
                pendingIdleViewportUpdate = false;
                reportViewportPosition(recyclerView);
            }
        }

        private void reportViewportPosition(RecyclerView view) {
            FixedColumnTableLayoutManager layoutManager = (FixedColumnTableLayoutManager) view.getLayoutManager();
            // Reports one less than the layout manager's first visible row; e.g. row 5 is passed
            // on as 4.
            int firstVisibleItemIndex = layoutManager.getFirstVisibleRow() - 1;
            onViewportPositionChanged(firstVisibleItemIndex);
        }
    }
}
