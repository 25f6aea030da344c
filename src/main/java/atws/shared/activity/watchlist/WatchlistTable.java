/*
 * Table adapter that turns a QuotePage into WatchlistRow objects with a placeholder footer row.
 * loadPage rebuilds the rows from the page and carries over the state of old rows whose items are
 * equal. refreshRows notifies the page change listener while a refresh is pending. Lookups by
 * order record or model skip hidden rows where noted, and subclasses supply the loading indicator
 * and may change which items are shown.
 */
package atws.shared.activity.watchlist;

import utils.AppLog;

import atws.activity.base.ActivityListener;
import app.control.OrderRecord;
import atws.shared.AppResources;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.RowPredicate;
import atws.shared.ui.table.ScrollableTableHost;
import model.ActivityModel;
import search.result.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for displaying a watchlist table.
 */
public abstract class WatchlistTable extends BaseFixedColumnTableRowAdapter<WatchlistRow> implements PageHost {

    protected final QuotePage page;
    private final PageChangeListener changeListener;
    /**
     * One placeholder instance is reused as the footer on every load.
     */
    private final PlaceholderRow placeholderRow = new PlaceholderRow();

    /**
     * Set by markRefreshNeeded; this class never clears it, so each later refreshRows notifies
     * again.
     */
    protected boolean refreshPending;

    public void markRefreshNeeded() {
        refreshPending = true;
    }

    public boolean isRefreshNeeded() {
        return refreshPending;
    }

    public WatchlistTable(ActivityListener activityListener, QuotePage page, PageChangeListener changeListener, int layoutRowLandForFixedColumnTableId, int layoutRowLandForScrollableColumnsTableId, int layoutRowPortForScrollableColumnsTableId, ColumnsModel columnModel) {
        super(new ScrollableTableHost.ActivityHost( activityListener ), layoutRowLandForFixedColumnTableId, layoutRowLandForScrollableColumnsTableId, layoutRowPortForScrollableColumnsTableId, columnModel);
        this.page = page;
        this.changeListener = changeListener;
    }

    @Override
    protected int getCellContainerId() {
        return AppResources.IdRes.row_scrollable;
    }

    @Override
    public QuotePage getPage() {
        return page;
    }

    @Override
    public void refreshRows(){
        super.refreshRows();

        // The listener is called only after the base refresh has run.
        if (refreshPending){
            changeListener.onPageChanged();
        }
    }

    /**
     * Sets the change listener on every row.
     */
    public void applyChangeListener(PageChangeListener listener) {
        List<WatchlistRow> list = getRows();
        for (WatchlistRow row : list) {
            row.setChangeListener(listener);
        }
    }

    public void resetRows() {
        for(WatchlistRow row: getRows()) {
            row.reset();
        }
    }

	public WatchlistRow findRowByOrder(OrderRecord rec){
		for(WatchlistRow row: getRows()){
			// Compares by identity, so only the exact record instance matches.
			if (row.getRecord() == rec) return row;
		}
		
		return null;
	}

	protected int countVisibleRows(){
		int n = 0;
		for(WatchlistRow row: getRows()){
			if (row.isHidden() ) continue;
			++n;
		}
		return n;
	}
    public void loadPage(QuotePage page) {
        List<WatchlistRow> list = getRows();
        // The old rows are copied before clearing so their state can be restored below.
        List<WatchlistRow> oldList = list == null ? new ArrayList<WatchlistRow>() : new ArrayList<WatchlistRow>(list);

        if (!AppLog.isEmpty(list)) {
            list.clear();
        }
        // Rows come from the argument page, not the page field, through the overridable
        // getPageRows.
        final List<SearchResultItem> pageRows = getPageRows(page);
        for (SearchResultItem sr : pageRows) {

            WatchlistRow row = new WatchlistRow(sr);
            row.setChangeListener(changeListener);
            
            for (WatchlistRow oldRow : oldList) {
                // Only the first old row with an equal item gives its state, so duplicate items
                // all take that row's state.
                if (AppLog.areEqual(sr, oldRow.getItem())) {
                    row.restoreState(oldRow.getState());
                    break;
                }
            }
            list.add(row);
        }

        // The footer is appended after the data rows and before listeners are notified and loading
        // is turned off.
        addFooterRow();
        notifyRowsChanged();
        setLoading(false);
    }

    protected List<SearchResultItem> getPageRows(QuotePage page) {
        return page.getRows();
    }

    public int indexOfItem(SearchResultItem item) {
        return indexOfRow(item.getModel());
    }

    public int indexOfRow(final ActivityModel listingExchange) {
        return findRowIndex(new RowPredicate<WatchlistRow>() {
            @Override
            public boolean accept(WatchlistRow row) {
                // Hidden rows are never matched, so a hidden row with the model yields -1.
                if (row.isHidden()) {
                    return false;
                }

                SearchResultItem item = row.getItem();
                return AppLog.areEqual(listingExchange, item.getModel());
            }
        });
    }

    protected void addFooterRow() {
        getRows().add(placeholderRow);
    }

    protected abstract void setLoading(boolean loading);
}
