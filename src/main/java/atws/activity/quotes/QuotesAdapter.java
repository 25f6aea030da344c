package atws.activity.quotes;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.control.OrderRecord;
import atws.app.R;
import atws.shared.activity.watchlist.PageChangeListener;
import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.activity.watchlist.WatchlistRow;
import atws.shared.activity.watchlist.WatchlistTable;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.ExpandedRowData;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TableExpandLogic;
import atws.ui.table.TableColumnLayoutRegistry;
import data.rows.OrderRowModel;
import search.result.SearchResultItem;
import utils.AppLog;

/**
 * The table of one watchlist page. While the page is the shown one it is active: its rows are the
 * quotes subscription's rows, whose market data is subscribed for the visible part of the list.
 */
public class QuotesAdapter extends WatchlistTable {
    private final BaseQuotesFragment<?> m_fragment;
    private final Map<String, ExpandedRowData> m_expandedData = new HashMap<>();
    private RowListener m_rowListener;
    private RecyclerView m_recyclerView;
    private boolean m_active;
    private boolean m_paused;
    private boolean m_subscribeEnabled = true;

    public QuotesAdapter(final BaseQuotesFragment<?> fragment, QuotePage page) {
        super(fragment, page, new PageChangeListener() {
            @Override
            public void onPageChanged() {
                QuotesPageTracker tracker = fragment.pageTracker();
                if (tracker != null) {
                    tracker.markChanged(page);
                }
            }
        }, R.layout.table_row, R.layout.table_special_row, R.layout.table_header, TableColumnLayoutRegistry.forPage(page));
        m_fragment = fragment;
        loadPage(page);
    }

    /** Rows expand, and one is selected (a go-to-symbol's), by their instrument's key. */
    @Override
    protected TableExpandLogic<WatchlistRow, ?, ?> createExpandLogic() {
        return new TableExpandLogic<WatchlistRow, Object, Object>() {
            @Override
            protected String keyOf(WatchlistRow row) {
                return row == null ? null : row.getKey();
            }

            /**
             * The rows of the key know whether they are expanded (a tap on an expanded row opens it); an expanded one
             * is drawn again at once with its data.
             */
            @Override
            public void expandToLevel(List<WatchlistRow> rows, String key, int level) {
                super.expandToLevel(rows, key, level);
                for (WatchlistRow row : rows) {
                    if (key != null && key.equals(row.getKey())) {
                        row.setExpanded(level != 0);
                        updateExpanded(expandedData(row));
                    }
                }
            }

            /** Under the symbol of an expanded row: the data its last update brought, on the expanded rows' colour. */
            @Override
            public TableCell createExpanderCell(View host, int viewType) {
                int colour = host.getResources().getColor(R.color.table_header_bg);
                ((View) host.getParent()).setBackgroundColor(colour);
                host.setBackgroundColor(colour);
                ((LinearLayout) host).setOrientation(LinearLayout.VERTICAL);
                final View cells = host.findViewById(R.id.cell_container);
                cells.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                TextView text = new TextView(host.getContext()) {
                    /** Its lines wrap at the width it is drawn at: the fixed part's, or (while that wraps its content) the cells' above it. */
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        super.onMeasure(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? widthMeasureSpec
                                : MeasureSpec.makeMeasureSpec(cells.getMeasuredWidth(), MeasureSpec.EXACTLY), heightMeasureSpec);
                    }
                };
                ((LinearLayout) host).addView(text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                return new TableCell(text) {
                    @Override
                    public void bind(OrderRowModel row) {
                        ExpandedRowData data = m_expandedData.get(((WatchlistRow) row).getKey());
                        StringBuilder lines = new StringBuilder();
                        for (Map.Entry<String, String> e : (data == null ? new ExpandedRowData(null, null) : data).getValues().entrySet()) {
                            lines.append(lines.length() > 0 ? "\n" : "").append(e.getKey()).append(e.getKey().isEmpty() ? "" : " ").append(e.getValue());
                        }
                        text.setText(lines);
                    }
                };
            }
        };
    }

    /** An expanded row is built with its expand logic's cell (type 4). */
    @Override
    protected int getRowType(WatchlistRow row) {
        return row.isExpanded() ? 4 : 3;
    }

    /** What an expanded row shows of its record: the contract's description, its volume, high and low. */
    static ExpandedRowData expandedData(WatchlistRow row) {
        Map<String, String> values = new LinkedHashMap<>();
        OrderRecord record = row.getRecord();
        if (record != null) {
            values.put("", String.valueOf(record.getContractDescription()));
            values.put(ResourceStrings.getString(R.string.VOLUME), String.valueOf(record.getLeftValue()));
            values.put(ResourceStrings.getString(R.string.HIGH), String.valueOf(record.getHighLeftValue()));
            values.put(ResourceStrings.getString(R.string.LOW), String.valueOf(record.getLowLeftValue()));
        }
        return new ExpandedRowData(row.getKey(), values);
    }

    /**
     * The rows are made anew from the page (the sorted rows with them); on the shown page the list
     * then works out again which rows are in view, and those subscribe.
     */
    @Override
    public void loadPage(QuotePage page) {
        super.loadPage(page);
        rebuildSortedRows();
        if (m_rowListener != null) {
            for (WatchlistRow row : getRows()) {
                row.attach(m_rowListener);
            }
        }
        if (m_active && m_fragment.quotesSubscription() != null) {
            m_fragment.quotesSubscription().setRows(getRows());
            m_fragment.onQuotesAdapterChanged();
        }
    }

    /** The page becomes the shown one: the quotes subscription's pager shows it and its rows subscribe. */
    public void activate() {
        m_active = true;
        m_paused = false;
        QuotesSubscription subscription = m_fragment.quotesSubscription();
        if (subscription != null) {
            if (subscription.getPager() == null) {
                subscription.setPager(new QuotesPager());
            }
            subscription.getPager().setAdapter(this);
        }
        if (m_subscribeEnabled && m_fragment.quotesSubscription() != null) {
            m_fragment.quotesSubscription().setRows(getRows());
        }
        markRefreshNeeded();
        refresh2();
    }

    public void markInactive() {
        m_active = false;
    }

    public boolean isActive() {
        return m_active;
    }

    public void pauseUpdates() {
        m_paused = true;
    }

    public void setSubscribeEnabled(boolean enabled) {
        m_subscribeEnabled = enabled;
    }

    /**
     * Unsubscribes the rows of a page that is not the shown one; true if any row was subscribed.
     */
    public boolean forceUnsubscribe(boolean notify) {
        if (m_active) {
            return false;
        }
        boolean any = false;
        for (WatchlistRow row : getRows()) {
            if (row.isSubscribed()) {
                row.unsubscribe(null, notify);
                any = true;
            }
        }
        refreshPending = false;
        return any;
    }

    public void setRowListener(RowListener listener) {
        m_rowListener = listener;
        for (WatchlistRow row : getRows()) {
            row.attach(listener);
        }
    }

    public void attachView(RecyclerView recyclerView) {
        m_recyclerView = recyclerView;
        if (recyclerView.getLayoutManager() == null) {
            FixedColumnTableLayoutManager manager = new FixedColumnTableLayoutManager(recyclerView.getContext(), 0);
            // the rows scroll sideways as far as the widest one reaches
            manager.setPinnedScrollEnabled(true);
            recyclerView.setLayoutManager(manager);
        }
        if (recyclerView.getAdapter() != this) {
            recyclerView.setAdapter(this);
        }
        Parcelable state = page.getSavedState();
        if (state != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    public void detachView(OneWayScrollPaceableRecyclerView recyclerView) {
        if (m_recyclerView == recyclerView) {
            m_recyclerView = null;
        }
    }

    /**
     * Keeps the list's scroll position in the page.
     */
    public void saveState() {
        RecyclerView view = m_recyclerView;
        if (view != null && view.getLayoutManager() != null) {
            page.setSavedState(view.getLayoutManager().onSaveInstanceState());
        }
    }

    public void addRow(SearchResultItem item) {
        QuotesPageTracker.addRowToPage(page, item);
        loadPage(page);
    }

    public boolean hasPageData() {
        return !page.getRows().isEmpty();
    }

    public int positionOf(SearchResultItem item) {
        List<WatchlistRow> rows = getSortedRows();
        for (int i = 0; i < rows.size(); i++) {
            SearchResultItem rowItem = rows.get(i).getSearchItem();
            if (rowItem != null && item != null && AppLog.areEqual(rowItem.getModel(), item.getModel())) {
                return i;
            }
        }
        return -1;
    }

    public void redraw() {
        notifyDataSetChanged();
    }

    public void resortAndRefresh() {
        rebuildSortedRows();
        refresh2();
    }

    /**
     * Big pages refresh after the page animation, small ones at once.
     */
    public boolean needsDeferredRefresh() {
        return getRows().size() > 50;
    }

    public void updateExpanded(ExpandedRowData data) {
        if (data != null) {
            m_expandedData.put(data.getKey(), data);
            redraw();
        }
    }

    public void updateExpandedRow(ExpandedRowData data) {
        updateExpanded(data);
    }

    @Override
    public void onRowUpdated(WatchlistRow row) {
        if (!m_paused) {
            super.onRowUpdated(row);
        }
    }

    @Override
    public void refresh() {
        refresh2();
    }

    @Override
    protected boolean hasFooterRows() {
        return false;
    }

    @Override
    protected void setLoading(boolean loading) {
        if (loading) {
            m_fragment.showProgressBar();
        } else {
            m_fragment.hideProgressBar();
        }
    }

    @Override
    public String toString() {
        return "QuotesAdapter[" + page + (m_active ? " active" : "") + "]";
    }
}
