package atws.shared.activity.watchlist;

import java.util.ArrayList;
import java.util.List;

import app.control.Control;
import app.control.OrderRecord;
import app.control.ResultProvider;
import atws.activity.quotes.QuotesPager;
import atws.activity.quotes.RowListener;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TableColumn;
import control.MarketDataInfo;
import control.PageInfo;
import data.rows.OrderRowModel;
import model.ActivityModel;
import search.result.SearchResultItem;
import utils.AppLog;

/**
 * One row of a watchlist page: the instrument (search item), its market data record, and the row's
 * view state (visible in the subscribed frame, expanded, hidden). While subscribed, the row listens
 * to the record's market data; the row listener hears about the row's changes.
 */
public class WatchlistRow extends OrderRowModel implements ResultProvider {
    public static boolean s_logEnabled = false;

    private final SearchResultItem m_item;
    private OrderRecord m_record;
    private MarketDataInfo m_marketDataInfo;
    private RowListener m_rowListener;
    private PageChangeListener m_changeListener;
    private Boolean m_visible;
    private boolean m_subscribed;
    private boolean m_accountSubscribed;
    private boolean m_expanded;
    private boolean m_hidden;

    public WatchlistRow(SearchResultItem item) {
        m_item = item;
    }

    public static void log(String message) {
        if (s_logEnabled) {
            AppLog.debug(message);
        }
    }

    public SearchResultItem getItem() {
        return m_item;
    }

    public SearchResultItem getSearchItem() {
        return m_item;
    }

    public ActivityModel getActivityModel() {
        return m_item == null ? null : m_item.getModel();
    }

    /**
     * Key of the instrument (its model key), null for a placeholder.
     */
    public String getKey() {
        ActivityModel model = getActivityModel();
        return model == null ? null : model.getKey();
    }

    /**
     * The market data record of the instrument, found through the channel on first use.
     */
    public OrderRecord getRecord() {
        if (m_record == null && getActivityModel() != null) {
            m_record = Control.getInstance().findRecord(getActivityModel());
        }
        return m_record;
    }

    public OrderRecord getOrderRecord() {
        return getRecord();
    }

    public MarketDataInfo getMarketDataInfo() {
        return m_marketDataInfo;
    }

    public PageInfo getDisplayInfo() {
        return null;
    }

    public boolean isLoaded() {
        return getRecord() != null;
    }

    /**
     * Whether the row is inside the subscribed frame of the list; null until the list laid it out.
     */
    public Boolean isVisible() {
        return m_visible;
    }

    public void setVisible(boolean visible) {
        m_visible = visible;
    }

    public boolean isSubscribed() {
        return m_subscribed;
    }

    public void attach(RowListener listener) {
        m_rowListener = listener;
    }

    public void attachPager(QuotesPager pager, boolean subscribe) {
        if (subscribe) {
            subscribe(pager, true);
        }
    }

    public void subscribe(QuotesPager pager, boolean notify) {
        OrderRecord record = getRecord();
        if (record != null) {
            record.subscribe(this, false);
        }
        m_subscribed = true;
        if (notify) {
            notifyChanged();
        }
    }

    /** The record's market data stops when no other row (or screen) listens to it. */
    public void unsubscribe(QuotesPager pager, boolean notify) {
        OrderRecord record = getRecord();
        if (record != null) {
            record.unsubscribe(this, false);
        }
        m_subscribed = false;
        if (notify) {
            notifyChanged();
        }
    }

    public void subscribeAccount(Object target, boolean notify) {
        m_accountSubscribed = true;
    }

    public void unsubscribeAccount(Object target, boolean notify) {
        m_accountSubscribed = false;
    }

    /** All the record's columns. */
    @Override
    public columns.ColumnSpec getRequest() {
        return null;
    }

    /** An update of the record's market data: the row is redrawn (the page itself did not change). */
    @Override
    public void onEvent(OrderRecord record) {
        if (m_rowListener != null) {
            m_rowListener.onRowChanged(this);
        }
    }

    public boolean isExpandable() {
        return getActivityModel() != null;
    }

    public boolean isExpanded() {
        return m_expanded;
    }

    public void setExpanded(boolean expanded) {
        m_expanded = expanded;
    }

    public boolean isHidden() {
        return m_hidden;
    }

    public boolean isPlaceholder() {
        return false;
    }

    public void setChangeListener(PageChangeListener listener) {
        m_changeListener = listener;
    }

    /**
     * The row's state changed (it was subscribed or unsubscribed): the row listener hears of it; its page did not change.
     */
    public void notifyChanged() {
        if (m_rowListener != null) {
            m_rowListener.onRowChanged(this);
        }
    }

    /**
     * View state kept when the page is reloaded: expanded, hidden, and whether the row is in the
     * list's subscribed frame.
     */
    public Object getState() {
        return new Object[]{m_expanded, m_hidden, m_visible};
    }

    public void restoreState(Object state) {
        if (state instanceof Object[] && ((Object[]) state).length == 3) {
            m_expanded = (Boolean) ((Object[]) state)[0];
            m_hidden = (Boolean) ((Object[]) state)[1];
            m_visible = (Boolean) ((Object[]) state)[2];
        }
    }

    public void reset() {
        m_visible = null;
        m_subscribed = false;
        m_accountSubscribed = false;
    }

    /**
     * Rows of the same instrument are the same row (a page's rows are made anew when it reloads);
     * placeholders are each their own.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (m_item != null && o instanceof WatchlistRow && m_item.equals(((WatchlistRow) o).m_item));
    }

    @Override
    public int hashCode() {
        return m_item != null ? m_item.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "WatchlistRow[" + (m_item == null ? "placeholder" : m_item.getSymbol()) + "]";
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String recordText(WatchlistRow row, java.util.function.Function<OrderRecord, Object> field) {
        OrderRecord record = row.isPlaceholder() ? null : row.getRecord();
        return record == null ? "" : text(field.apply(record));
    }

    /**
     * The columns a watchlist offers: the symbol (fixed), then last, change, change %, bid and ask.
     */
    public static ColumnsModel<WatchlistRow> createColumnsModel(String name) {
        List<TableColumn<WatchlistRow>> fixed = new ArrayList<>();
        fixed.add(new TableColumn.TextColumn<WatchlistRow>("SYMBOL", 30, android.view.Gravity.START,
                r -> r.getSearchItem() == null ? "" : r.getSearchItem().getSymbol() != null ? r.getSearchItem().getSymbol()
                        : recordText(r, OrderRecord::getSymbol), "Symbol")); // a scanner's row: its market data names it
        List<TableColumn<WatchlistRow>> columns = new ArrayList<>();
        columns.add(new TableColumn.TextColumn<WatchlistRow>("LAST", 20, android.view.Gravity.END,
                r -> recordText(r, OrderRecord::getLastPrice), "Last") {
            /** The cell also marks the direction of the last price's latest move. */
            @Override
            public TableCell createCell(android.view.View view) {
                final TableCell cell = super.createCell(view);
                return new TableCell(cell.view()) {
                    @Override
                    public void bind(OrderRowModel row) {
                        cell.bind(row);
                        OrderRecord record = row instanceof WatchlistRow && !((WatchlistRow) row).isPlaceholder() ? ((WatchlistRow) row).getRecord() : null;
                        if (cell.view() instanceof FixedColumnTextView && record != null) {
                            ((FixedColumnTextView) cell.view()).tick(record.getLastTick());
                        }
                    }
                };
            }
        });
        columns.add(new TableColumn.TextColumn<WatchlistRow>("CHANGE", 20, android.view.Gravity.END,
                r -> recordText(r, OrderRecord::getChange), "Change"));
        columns.add(new TableColumn.TextColumn<WatchlistRow>("CHANGE_PERCENT", 20, android.view.Gravity.END,
                r -> recordText(r, OrderRecord::getChangePercent), "Change %"));
        columns.add(new TableColumn.TextColumn<WatchlistRow>("BID", 20, android.view.Gravity.END,
                r -> recordText(r, OrderRecord::getBid), "Bid"));
        columns.add(new TableColumn.TextColumn<WatchlistRow>("ASK", 20, android.view.Gravity.END,
                r -> recordText(r, OrderRecord::getAsk), "Ask"));
        return new ColumnsModel<>(name, fixed, columns);
    }
}
