/*
 * Adapts a list of order rows to a RecyclerView in which each row item is split into a fixed strip
 * of cells and a horizontally scrolling strip, with an optional header item and optional footer
 * items. Cell views are built once per view holder from the columns model and only rebound
 * afterwards. Rows are read through an optional sorted copy kept by the sort model, and the expand
 * logic decides which rows show an expander and nested child rows. Redraws go through updateRows,
 * which acts at once when the row count changes and otherwise rate-limits full redraws with a
 * delayed Handler message. Header cells are chained in a RelativeLayout, rebuilt only when the
 * model version or sort layout name changes, and their text sizes are evened out across columns.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.AppResources;
import atws.shared.columns.ColumnSelection;
import atws.shared.persistent.PersistentSettings;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.UiDebugFlags;
import atws.shared.ui.table.sort.SortModel;
import atws.shared.util.ViewUtils;
import columns.filter.ColumnFilter;
import com.connection.diagnostics.PerformanceTimer;
import utils.AppLog;
import utils.TaskQueue;
import app.control.Control;
import data.rows.OrderRowModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView adapter for tables whose rows consist of a fixed part and a horizontally scrollable part.
 * Each full row holder delegates binding to a fixed and a scrollable holder whose cells are built from the columns model.
 * Inflatable columns get their width from the available screen width minus the scroll inset,
 * with the remaining space shared equally between them.
 */
public abstract class BaseFixedColumnTableRowAdapter<RowType extends OrderRowModel>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements TableListener<RowType> {

    /**
     * Decides expandability, expander cells and child-row state; it is meant to be
     * TableExpandLogic.NULL rather than null when unused, and most uses check
     * TableExpandLogic.isEnabled first.
     */
    protected final TableExpandLogic<RowType, ?, ?> expandLogic;
    /**
     * Sorts rows and binds header cells for sort toggles; it is created in the constructor with
     * this adapter as its listener.
     */
    protected final SortModel<RowType> sortModel;
    protected final android.view.LayoutInflater inflater;
    protected boolean pendingClick;
    private final ScrollableTableHost activityProvider;
    private final int fixedRowLayout;
    private final int expanderLayout;
    private final int headerLayout;
    /**
     * Source rows in insertion order; getSortedRows falls back to this list while no sorted copy
     * exists, and click positions are range-checked against its size.
     */
    private final List<RowType> rows;
    private boolean dirty;
    private ColumnsModel<RowType> model;
    /**
     * Sorted copy produced by the sort model; null means unsorted, and clearSort sets it back to
     * null.
     */
    private List<RowType> sortedRows;
    /**
     * Computed once, during field initialisation, through the overridable computeInset hooks, so a
     * subclass inset must not depend on the subclass's own fields, which are still unassigned
     * then; later changes to the hook results are not picked up.
     */
    private int scrollInset = computeInset();
    private RowClickListener rowClickListener;
    /**
     * Full redraw: the prepareUpdate hook runs first so subclasses can adjust state before every
     * item is rebound. updateRows posts this to the UI thread, and the pace handler runs it
     * directly.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            prepareUpdate();
            notifyDataSetChanged();
            if (Control.isDemoMode()) {
                logDebug("Update", false);
            }
        }
    };
    /**
     * Row count seen by the previous updateRows call; starting at -1 makes the first call always
     * differ, so the first update is never paced.
     */
    private int lastRowCount = -1;
    /**
     * Pace timer, bound to the looper of the constructing thread. A queued PACE_MSG_ID marks an
     * open pace window; when it fires, the pending flag is read and cleared, and one full update
     * runs only if some update was requested during the window.
     */
    private final Handler paceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean update = pacedUpdatePending;
            pacedUpdatePending = false;
            if (update) {
                updateRunnable.run();
                if (Control.isDemoMode()) {
                    logDebug("Table paced update executed", true);
                }
            }
            return true;
        }
    });

    /**
     * Demo-mode inflation statistics: the number of cells inflated since the last log line, which
     * addCellViews writes at most about once per second.
     */
    private long lastInflateLogTime = System.currentTimeMillis();
    private int inflatedCellCount = 0;

    /**
     * setHasStableIds is called first because RecyclerView rejects changing it once observers are
     * registered. The host must already have an activity, which supplies the layout inflater and
     * the sort model context. Both factory hooks run here, before any subclass fields are
     * assigned.
     */
    public BaseFixedColumnTableRowAdapter(ScrollableTableHost activityProvider, int fixedRowLayout, int expanderLayout, int header, ColumnsModel columnsModel) {
        setHasStableIds(true);
        dirty = true;
        rows = new ArrayList<>(12);
        this.activityProvider = activityProvider;
        this.fixedRowLayout = fixedRowLayout;
        this.expanderLayout = expanderLayout;
        headerLayout = header;
        model = columnsModel;

        Activity activity = activityProvider.activity();
        inflater = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        expandLogic = createExpandLogic();
        if (expandLogic == null) {
            AppLog.error("m_expandLogic == null is deprecated! Please use TableExpandLogic.NULL instead of null.");
        }

        // creates columnsSortModel
        sortModel = createSortModel(activity);
    }

    private static void logDebug(String msg, boolean withFile) {
        AppLog.log("BaseFixedColumnTableRowAdapter:" + msg, withFile);
    }

    /**
     * Resets the static profilers and update counter, which are shared by every adapter instance.
     */
    public static void resetProfilers() {
        rowUpdateProfiler.reset();
        rowRenderProfiler.reset();
        updateCount = 0;
    }

    public List<RowType> getRows() {
        return rows;
    }

    public Activity getActivity() {
        return activityProvider.activity();
    }

    public ColumnsModel<RowType> getModel() {
        return model;
    }

    /**
     * Indexes the unsorted source rows, so the position must be a source-list index, not a sorted
     * index or an adapter position.
     */
    public RowType getRow(int position) {
        return getRows().get(position);
    }

    /**
     * Returns row from sorted rows if not out of index
     */
    public RowType getSortedRow(int index) {
        // A negative index still reaches List.get and throws; an index at or past the end logs
        // both lists and the sort model and returns null.
        List<RowType> sortedRows = getSortedRows();
        int sortedRowsCount = sortedRows.size();

        if (index < sortedRowsCount) {
            return sortedRows.get(index);
        }

        AppLog.warn("sorted rows index mismatch: position=" + index + " size=" + sortedRowsCount);
        AppLog.warn("sorted rows =" + this.sortedRows);
        AppLog.warn("rows =" + rows);
        AppLog.warn("sortModel =" + sortModel);
        return null;
    }

    @Override
    public int getItemCount() {
        // Counts one header item, the rows, and footer items only when footers are enabled and at
        // least one row exists: the summary, the always-present empty item and the total. With a
        // header, 10 rows, footers, summary and total it returns 1 + 10 + 1 + 1 + 1 = 14; with 0
        // rows it returns 1.
        int rowsCount = getRows().size();
        return (hasHeader() ? 1 : 0) + rowsCount + (hasFooterRows() && rowsCount > 0 ? (hasSummaryRow() ? 1 : 0) + 1 + (hasTotalRow() ? 1 : 0) : 0);
    }

    protected List<TableColumn<RowType>> getColumns() {
        return model.getColumns();
    }

    /**
     * Asks the expand logic only when it is enabled, and searches the sorted list, so the result
     * is null when expansion is off.
     */
    public RowType getSelectedRow() {
        return TableExpandLogic.isEnabled(expandLogic) ? expandLogic.findSelected(getSortedRows()) : null;
    }

    protected TableExpandLogic<RowType, ?, ?> getExpandLogic() {
        return expandLogic;
    }

    /**
     * Every full-row view type uses the same layout; the viewType parameter is ignored here.
     */
    private int getFixedRowLayout(int viewType) {
        return fixedRowLayout;
    }

    protected int getCellContainerId() {
        return AppResources.IdRes.cell_container;
    }

    private int getExpanderLayout() {
        return expanderLayout;
    }

    /**
     * The total footer row needs the account daily P&L permission, and the user must not have
     * hidden it in persistent settings.
     */
    protected boolean hasTotalRow() {
        return Control.getInstance().getReadOnlyState().isAllowAccountDailyPnl() && !PersistentSettings.instance.isTotalRowHidden();
    }

    /**
     * Hook for view-type-specific columns models; by default every full-row type uses the
     * adapter's model.
     */
    protected ColumnsModel<RowType> getModelFor(int viewType) {
        return model;
    }

    protected SortModel<RowType> createSortModel(Context context) {
        return new SortModel<>(context, this);
    }

    protected TableExpandLogic<RowType, ?, ?> createExpandLogic() {
        return TableExpandLogic.NULL;
    }

    /**
     * Special rows are shown with SpecialRowHolder on the expander layout instead of cells.
     */
    @Override
    public boolean isSpecialRow(RowType row) {
        return row.isSpecial();
    }

    protected int getAvailableWidth() {
        return ViewUtils.getScreenWidth(activityProvider.activity());
    }

    protected int getAvailableHeight() {
        return ViewUtils.getScreenHeight(activityProvider.activity());
    }

    protected int getScrollInset() {
        return ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.standart_scroll_inset);
    }

    protected int getBaseInset() {
        return 0;
    }

    // inset subtracted from the available width
    protected int computeInset() {
        return getBaseInset() + getScrollInset();
    }

    /**
     * Without a listener, onRowTapped logs an error and drops the click.
     */
    void setRowClickListener(RowClickListener listener) {
        rowClickListener = listener;
    }

    /**
     * Returns the hidden row indexes of the expandable columns.
     */
    public List<Integer> getHiddenRowIndexes() {
        // Collects hidden indexes from each expandable column in model order, skipping
        // Integer.MAX_VALUE entries; duplicates across columns are kept.
        List<Integer> res = new ArrayList<>();
        List<TableColumn<RowType>> columns = getColumns();
        for (TableColumn<RowType> cs : columns) {
            if (cs instanceof ExpandableColumn<?>) {
                ExpandableColumn<?> ecs = (ExpandableColumn<?>) cs;
                for (int index : ecs.getHiddenIndexes()) {
                    if (index != Integer.MAX_VALUE) {
                        res.add(index);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Splits the inflated row by its row_fixed and row_scrollable children. Fixed cells get the
     * whole row view as host, so a nested rows cell can add child rows there. Both cell lists are
     * created once per holder and reused on every bind.
     */
    private RowHolder createRowHolder(View view, ColumnsModel<RowType> cmodel, int viewType) {
        final View fixedViewCont = view.findViewById(AppResources.IdRes.row_fixed);
        final List<TableCell> leftCells = buildFixedCells(view, fixedViewCont, cmodel, viewType);
        FixedRowHolder leftViewHolder = createFixedRowHolder(fixedViewCont, leftCells);

        final View scrollableViewCont = view.findViewById(AppResources.IdRes.row_scrollable);
        final List<TableCell> rightCells = buildScrollableCells(scrollableViewCont, cmodel, viewType);
        ScrollableRowHolder rightViewHolder = new ScrollableRowHolder(scrollableViewCont, rightCells);

        return new RowHolder(view, leftViewHolder, rightViewHolder);
    }

    /**
     * Hook for supplying a FixedRowHolder subclass for the fixed part.
     */
    protected FixedRowHolder createFixedRowHolder(View fixedViewCont, List<TableCell> leftCells) {
        return new FixedRowHolder(fixedViewCont, leftCells);
    }

    /**
     * Delegates to the host; updateRows and applyExpandLevel use it to reach the UI thread.
     */
    public void runOnUi(Runnable r) {
        activityProvider.runOnUiThread(r);
    }

    @Override
    public int getItemViewType(int position) {
        // view types: 1 header, 2 special, 3/4 full rows, 5 empty, 7 summary, 8 total
        if (position == 0 && hasHeader()) {
            return 1;
        }

        // Footer items take the last slots counted back from getItemCount: the empty item is last,
        // the summary before it, the total before that. With 14 items, position 13 gives 5, 12
        // gives 7 and 11 gives 8.
        if (hasFooterRows()) {
            if (position == getItemCount() - 1) {
                return 5;
            }
            if (position == getItemCount() - 2 && hasSummaryRow()) {
                return 7;
            }
            if (position == getItemCount() - 3 && hasTotalRow()) {
                return 8;
            }
        }

        // The remaining positions map to sorted rows after removing the header offset, so position
        // 1 with a header reads sorted row 0.
        int actualPosition = position - (hasHeader() ? 1 : 0);
        OrderRowModel row = getSortedRows().get(actualPosition);
        return isSpecialRow((RowType) row) ? 2 : getRowType((RowType) row);
    }

    /**
     * Full rows build all their cell views here, once per holder, so binding only sets data.
     * Footer types get a bare empty view unless createEmptyHolder is overridden, and any
     * getRowType result with no case here throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 3:
            case 4:
                // full row
                View rowView = inflate(getFixedRowLayout(viewType), parent);
                return createRowHolder(rowView, getModelFor(viewType), viewType);
            case 1:
                View headerView = inflate(getHeaderLayout(), parent);
                // The screen height is passed as the header size; HeaderHolder skips layout when
                // this size is zero or less.
                return new HeaderRowViewHolder(headerView, model, ViewUtils.getScreenHeight(activityProvider.activity()));
            case 2:
                View expanderView = inflate(getExpanderLayout(), parent);
                return new SpecialRowHolder(expanderView);
            case 5:
            case 8:
            case 7:
                return createEmptyHolder(parent, viewType);
            default:
                throw new RuntimeException("unsupported viewType=" + viewType);
        }
    }

    /**
     * Default footer item: a plain View with no content, which subclasses can replace per view
     * type.
     */
    protected RecyclerView.ViewHolder createEmptyHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    /**
     * attachToRoot is false because RecyclerView adds item views itself; the parent only supplies
     * layout params.
     */
    private View inflate(int layout, ViewGroup parent) {
        return inflater.inflate(layout, parent, false);
    }

    /**
     * Dispatches on the holder's view type instead of recomputing it. For rows, the position is
     * shifted by the header and the row is read from the sorted list; special rows get only their
     * index.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            ((HeaderRowViewHolder) holder).refresh();
        } else if (holder.getItemViewType() == 5 || holder.getItemViewType() == 8 || holder.getItemViewType() == 7) {
            onExtraHolderBound(holder);
        } else {
            int actualPosition = position - (hasHeader() ? 1 : 0);
            RowType rowModel = getSortedRows().get(actualPosition);

            if (isSpecialRow((rowModel))) {
                ((SpecialRowHolder) holder).bindPosition(actualPosition);
            } else {
                ((RowHolder) holder).bind(rowModel, actualPosition);
            }
        }
    }

    /**
     * No-op hook called for empty, summary and total items on every bind.
     */
    protected void onExtraHolderBound(RecyclerView.ViewHolder holder) {
    }

    /**
     * A non-immediate update, so it is subject to pacing.
     */
    public void refresh2() {
        updateRows(false);
    }

    /**
     * A changed row count always redraws at once. Otherwise, with a nonzero pace and a
     * non-immediate call, the first request redraws at once and opens a window of pace
     * milliseconds; later requests in that window only set pacedUpdatePending, and the handler
     * runs one full update when the window closes. With pace 400, calls at 0, 100 and 300 ms give
     * redraws at 0 and 400.
     */
    public void updateRows(boolean immediate) {
        dirty = true;
        int numRows = getRows().size();
        if (numRows != lastRowCount) {
            if (Control.isDemoMode()) {
                logDebug("rows num changed - notify without pace (" + lastRowCount + "->" + numRows + ")", true);
            }
            runOnUi(updateRunnable);
        } else if (pace != 0 && !immediate) {
            if (!paceHandler.hasMessages(PACE_MSG_ID)) {
                runOnUi(updateRunnable);
                // Cleared because the redraw just posted covers any earlier pending request.
                pacedUpdatePending = false;
                paceHandler.sendEmptyMessageDelayed(PACE_MSG_ID, pace);
                if (Control.isDemoMode()) {
                    logDebug("Table executed pacer started", true);
                }
            } else {
                pacedUpdatePending = true;
            }
        } else {
            runOnUi(updateRunnable);
        }
        // Recorded on every path, so the next call compares against this count.
        lastRowCount = numRows;
    }

    /**
     * At MAX_PACE_MS, per-row notifications are replaced by one paced full update when the window
     * ends; a window is started only if none is open. Otherwise only the row's item is redrawn,
     * shifted by the header. Rows not found in the sorted list are ignored.
     */
    public void onRowUpdated(RowType rm) {
        if (UiDebugFlags.enabled) {
            rowUpdateProfiler.start();
        }
        if (pace == MAX_PACE_MS) {
            if (!paceHandler.hasMessages(PACE_MSG_ID)) {
                paceHandler.sendEmptyMessageDelayed(PACE_MSG_ID, pace);
            }
            pacedUpdatePending = true;
        } else {
            // indexOf scans the sorted list using the row's equals; the cost is linear in the row
            // count.
            int index = getSortedRows().indexOf(rm);
            if (index >= 0) {
               notifyItemChanged(index + (hasHeader() ? 1 : 0));
            }
        }
        if (UiDebugFlags.enabled) {
            rowUpdateProfiler.stop();
        }
    }

    /**
     * Recomputes expand state against the sorted rows and redraws everything; it does nothing when
     * expand logic is disabled.
     */
    public void refreshExpandState() {
        if (TableExpandLogic.isEnabled(expandLogic)) {
            expandLogic.refresh(getSortedRows());
            notifyDataSetChanged();
        }
    }

    /**
     * No-op hook; clicks on nested child rows call it with the child row.
     */
    protected void onRowBound(RowType rowModel) {
    }

    /**
     * Shows the EXPANDER view only for rows with children; layouts without that id are left alone.
     */
    private void updateExpander(RowType rowModel, View itemView) {
        View iv = itemView.findViewById(AppResources.IdRes.EXPANDER);

        if (iv != null) {
            iv.setVisibility(rowModel.hasChildren() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fixed and fixed-extra columns, in that order, share one cell container. Their inflatable
     * cells get extra width only when the model has no scrollable columns, so the fixed part fills
     * the row alone. Only viewType 4 with enabled expand logic adds an expander cell, and a nested
     * rows cell follows it when both nested layouts are set. A NullPointerException gives an empty
     * list, so the holder binds nothing.
     */
    protected List<TableCell> buildFixedCells(View hostView, View cellHost, ColumnsModel<RowType> cmodel, int viewType) {
        List<TableColumn<RowType>> cols;
        List<TableCell> cells = new ArrayList<>();
        try {
            cols = new ArrayList<>();
            if (cmodel.getFixedColumns() != null) {
                cols.addAll(cmodel.getFixedColumns());
            }
            if (cmodel.getFixedExtraColumns() != null) {
                cols.addAll(cmodel.getFixedExtraColumns());
            }

            addCellViews(cellHost, cols, viewType, cells, 0, AppResources.IdRes.cell_container, cmodel.getScrollableColumns().isEmpty());

            if (viewType == 4 && TableExpandLogic.isEnabled(expandLogic)) {
                TableCell cell = expandLogic.createExpanderCell(cellHost, viewType);
                if (cell != null) {
                    cells.add(cell);

                    if (getNestedHeaderLayout() != 0 && getNestedCellLayout() != 0) {
                        // adds rows with 2-nd level info
                        cells.add(createNestedRowsCell(hostView, cmodel));
                    }
                }
            }
        } catch (NullPointerException e) {
            AppLog.logException(e);
            cells = new ArrayList<>();
        }

        return cells;
    }

    /**
     * The width taken by the fixed columns is passed so computeExtraWidth subtracts it before
     * sharing leftover space among scrollable cells.
     */
    private List<TableCell> buildScrollableCells(View hostView, ColumnsModel<RowType> cmodel, int viewType) {
        List<TableCell> cells = new ArrayList<>();
        try {
            int cellsWidth = computeCellsWidth(cmodel);
            addCells(hostView, cmodel.getScrollableColumns(), viewType, cells, cellsWidth, getCellContainerId());
        } catch (NullPointerException e) {
            AppLog.logException(e);
            cells = new ArrayList<>();
        }
        return cells;
    }

    /**
     * Sums the fixed columns' percentage widths of the screen width less the inset, rounding each
     * down. For 1080 px with a 40 px inset the total is 1040, and fixed columns of 30% and 20%
     * give 312 + 208 = 520. Fixed extra columns and extra padding are not counted.
     */
    int computeCellsWidth(ColumnsModel<RowType> cmodel) {
        int total = getAvailableWidth() - scrollInset;
        int cellsWidth = 0;
        for (TableColumn<RowType> column : cmodel.getFixedColumns()) {
            int columnWidth = column.getWidthPercent() * total / 100;
            cellsWidth += columnWidth;
        }

        return cellsWidth;
    }

    /**
     * Builds one side depending on left. The fixed side always allows extra width and also adds an
     * expander for viewType 14 when combo positions are allowed; the scrollable side matches
     * buildScrollableCells but uses the fixed cell_container id.
     */
    protected List<TableCell> buildCells(boolean left, View hostView, ColumnsModel<RowType> cmodel, int viewType) {
        List<TableColumn<RowType>> cols = null;
        List<TableCell> cells = new ArrayList<>();
        try {

            if (left) {
                cols = new ArrayList<>();
                if (cmodel.getFixedColumns() != null) {
                    cols.addAll(cmodel.getFixedColumns());
                }
                if (cmodel.getFixedExtraColumns() != null) {
                    cols.addAll(cmodel.getFixedExtraColumns());
                }

                addCells(hostView, cols, viewType, cells, 0, AppResources.IdRes.cell_container);

                if ((viewType == 4
                        || (viewType == 14 && Control.getInstance().getReadOnlyState().isAllowComboPositions()))
                        && TableExpandLogic.isEnabled(expandLogic)) {
                    TableCell cell = expandLogic.createExpanderCell(hostView, viewType);
                    if (cell != null) {
                        cells.add(cell);

                        if (getNestedHeaderLayout() != 0 && getNestedCellLayout() != 0) {
                            // adds rows with 2-nd level info
                            cells.add(createNestedRowsCell(hostView, cmodel));
                        }
                    }
                }
            } else {
                int cellsWidth = computeCellsWidth(cmodel);
                addCells(hostView, cmodel.getScrollableColumns(), viewType, cells, cellsWidth, AppResources.IdRes.cell_container);
            }
        } catch (NullPointerException e) {
            AppLog.logException(e);
            cells = new ArrayList<>();
        }
        return cells;
    }

    /**
     * Child rows are added straight into the host view group, so the host must be a ViewGroup.
     */
    private TableCell createNestedRowsCell(View hostView, ColumnsModel<RowType> cmodel) {
        return new NestedRowsCell((ViewGroup) hostView, cmodel);
    }

    /**
     * Always allows inflatable cells to take a share of leftover width.
     */
    private void addCells(View hostView, List<TableColumn<RowType>> cols, int viewType, List<TableCell> cells, int cellsWidth, int containerId) {
        addCellViews(hostView, cols, viewType, cells, cellsWidth, containerId, true);
    }

    /**
     * On the first inflatable column, the container is looked up by containerId and emptied once,
     * and the extra width is computed at that moment; that extra then applies to every inflatable
     * column. Each inflatable column gets a new view sized to its percentage of the screen width
     * less the inset, plus the extra. Non-inflatable columns create their cell on the host view
     * and lay it out through layoutCell.
     */
    private void addCellViews(View hostView, List<TableColumn<RowType>> columns, int viewType, List<TableCell> cells, int cellsWidth, int containerId, boolean mayInflateExtraSpace) {
        int totalWidth = getAvailableWidth() - scrollInset;

        TableCell cell;
        int innerExtraWidth = 0;
        boolean hasCS = ColumnSelection.isEnabledFor(columns);
        ViewGroup container = null;
        for (TableColumn column : columns) {
            if (column.isInflatable()) {
                if (container == null) {
                    container = (ViewGroup) hostView.findViewById(containerId);
                    // With no container the column is skipped; the lookup is retried for the next
                    // inflatable column.
                    if (container == null) {
                        continue;
                    }
                    // Removes whatever the container already holds, so only the cells built in
                    // this pass remain.
                    container.removeAllViews();

                    if (mayInflateExtraSpace) {
                        innerExtraWidth = computeExtraWidth(columns, cellsWidth); // extra width equally distributed between columns and can't be negative number - we take it as 0
                    }
                }
                int lid = column.getLayoutId();
                View innerView = inflater.inflate(lid, container, false);
                // Counts inflations in demo mode and logs the count with the elapsed time once
                // more than a second has passed since the last log.
                if (Control.isDemoMode()) {
                    inflatedCellCount++;

                    long time = System.currentTimeMillis();

                    long inflationTime = time - lastInflateLogTime;

                    if (inflationTime > 1000) {
                        logDebug("inflated " + inflatedCellCount + " cells in " + inflationTime + "ms", true);

                        inflatedCellCount = 0;
                        lastInflateLogTime = time;
                    }

                }
                container.addView(innerView);
                cell = column.createCell(innerView, hasCS);
                // Such cells are given the full width less the inset.
                if (cell instanceof Logger2) {
                    ((Logger2) cell).setAvailableWidth(totalWidth);
                }
                innerView.setId(ID_BASE + 0);

                String name = column.getName();
                ViewUtils.setDebugTag(innerView, null, name + ".cell");

                // For example, 25% of 1040 px is 260 px, and with 30 px extra the cell is 290 px
                // wide.
                int colWidth = column.getWidthPercent() * totalWidth / 100 + innerExtraWidth;
                innerView.getLayoutParams().width = colWidth;
            } else {
                cell = column.createCell(hostView, hasCS);
                layoutCell(hostView, viewType, cell);
            }
            ViewUtils.prepareView(hostView);
            // Cells that size their own content receive the same extra amount, so they can widen
            // to match.
            if (innerExtraWidth > 0 && cell instanceof ExtraWidthCell) {
                ExtraWidthCell ewc = (ExtraWidthCell) cell;
                ewc.setExtraWidth(innerExtraWidth);
            }

            cells.add(cell);
        }
    }

    /**
     * A cell that attaches its own view gets the full screen width, not a percentage.
     */
    protected void layoutCell(View view, int viewType, TableCell cell) {
        View innerView = cell.attachView(view, viewType);
        if (innerView != null) {
            innerView.getLayoutParams().width = ViewUtils.getScreenWidth(activityProvider.activity());
        }
    }

    /**
     * Percentage widths are taken of the width left after the inset and every column's extra
     * padding, while the space to fill is the width less the inset and cellsWidth. The difference
     * is split equally among inflatable columns, rounded down, and is zero when nothing is left.
     * Example: 1080 px, a 40 px inset and 40 px of padding give 1000; two 30% inflatable columns
     * use 600; with cellsWidth 0 the space is 1040, so extra = (1040 - 600) / 2 = 220.
     */
    private int computeExtraWidth(List<TableColumn<RowType>> columns, int cellsWidth) {
        int scrollInset = this.scrollInset;
        int total = getAvailableWidth() - scrollInset;

        for (TableColumn<RowType> column : columns) {
            total -= column.getExtraPadding();
        }

        int inflatableColumnsWidth = 0;
        int inflatableCount = 0;
        for (TableColumn<RowType> column : columns) {
            if (column.isInflatable()) {
                inflatableColumnsWidth += column.getWidthPercent() * total / 100;
                inflatableCount++;
            }
        }
        int extra;
        int availableWidth = getAvailableWidth() - scrollInset - cellsWidth;
        if (inflatableCount > 0
                && availableWidth > inflatableColumnsWidth) {
            extra = (availableWidth - inflatableColumnsWidth) / inflatableCount;
        } else {
            extra = 0;
        }
        return extra;
    }

    /**
     * Changing the pace while a window is open restarts that window, with the new delay counted
     * from now; an unchanged pace leaves it alone. A pace of MAX_PACE_MS also makes onRowUpdated
     * switch to paced full updates.
     */
    void setPace(long aPace) {
        if (aPace != pace && paceHandler.hasMessages(PACE_MSG_ID)) {
            paceHandler.removeMessages(PACE_MSG_ID);
            paceHandler.sendEmptyMessageDelayed(PACE_MSG_ID, aPace);
        }
        pace = aPace;
        if (Control.isDemoMode()) {
            logDebug("Pace set to:" + pace, false);
        }
    }

    public void onRowViewCreated(View row) {
    }

    /**
     * Cells are chained: when this view is the container's only child it aligns to the start;
     * otherwise it is placed after the view whose id is one lower, matching the ID_BASE + index
     * ids set in buildHeaderCells. Text header cells also align their baseline to the anchor and
     * take the header top and bottom paddings.
     */
    private static void layoutHeaderCell(ViewGroup container, View headerCell, int width) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerCell.getLayoutParams();
        params.width = width;

        if (headerCell instanceof TextView) {
            params.addRule(RelativeLayout.ALIGN_BASELINE, AppResources.IdRes.anchor);
            headerCell.setPaddingRelative(
                    headerCell.getPaddingStart(),
                    ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.table_header_cell_top_padding),
                    headerCell.getPaddingEnd(),
                    ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.table_header_cell_bottom_padding));
        }

        if (container.getChildCount() == 1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
        } else {
            params.addRule(RelativeLayout.END_OF, headerCell.getId() - 1);
        }
    }

    /**
     * The anchor is centred vertically at the start edge and serves as the baseline reference for
     * text header cells.
     */
    private void addAnchor(ViewGroup container) {
        View anchor = inflater.inflate(AppResources.LayoutIds.table_header_anchor, container, false);
        container.addView(anchor);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) anchor.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        params.addRule(RelativeLayout.ALIGN_PARENT_START, -1);
    }

    /**
     * A missing header text view is only logged, so that column's header stays unbound to sorting.
     */
    private View createHeaderCell(TableColumn<RowType> column, ViewGroup container) {
        int headerLayoutId = column.getHeaderLayoutId();
        View columnHeaderView = inflater.inflate(headerLayoutId, container, false);
        TextView headerCell = (TextView) columnHeaderView.findViewById(column.getHeaderCellId());
        if (headerCell == null) {
            AppLog.warn("no headerCell for column " + column.getName() + " found");
        } else {
            sortModel.bindHeaderCell(headerCell, column);
        }
        return columnHeaderView;
    }

    /**
     * The index is into the sorted rows, without the header offset; it returns -1 when no row
     * matches.
     */
    public int findRowIndex(RowPredicate<RowType> predicate) {
        List<RowType> rows = getSortedRows();
        for (int i = 0; i < rows.size(); i++) {
            RowType row = rows.get(i);
            if (predicate.accept(row)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Inflates/attaches header cells to the header view passed as parameter
     */
    private Map<TableColumn, TextView> buildHeaderCells(List<TableColumn<RowType>> columns, View headerView, int containerId, int cellsWidth, boolean fixedCols) {
        Map<TableColumn, TextView> map = new HashMap<>();

        // With no width left after the inset, nothing is laid out and the map is empty.
        int availableWidth = getAvailableWidth() - scrollInset;
        if (availableWidth <= 0) {
            return map;
        }

        ViewGroup container = (ViewGroup) headerView.findViewById(containerId);
        int startPadding = container.getPaddingStart();
        int endPadding = container.getPaddingEnd();
        // Vertical padding on the container is zeroed; the column gap dimension is applied as
        // vertical padding on the anchor instead.
        container.setPaddingRelative(startPadding, 0, endPadding, 0);
        View anchor = container.findViewById(AppResources.IdRes.anchor);
        // The anchor is found before clearing and added back first, so it survives a relayout.
        container.removeAllViews();

        int vergicalPadding = ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.table_header_column_gap);
        // Extra width is shared out only for a fixed layout: the scrollable header, or the fixed
        // header of a table with no scrollable columns.
        int columnExtra = fixedCols ? computeExtraWidth(columns, cellsWidth) : 0;

        if (anchor != null) {
            container.addView(anchor);
            anchor.setPaddingRelative(anchor.getPaddingStart(), vergicalPadding, anchor.getPaddingEnd(), vergicalPadding);
        }

        int pxTotal = 0;
        int index = 0;
        for (TableColumn<RowType> column : columns) {

            // When the layout has no anchor, one is inflated before the first column.
            if (anchor == null) {
                if (index == 0) {
                    addAnchor(container);
                    anchor = container.findViewById(AppResources.IdRes.anchor);
                    anchor.setPaddingRelative(anchor.getPaddingStart(), vergicalPadding, anchor.getPaddingEnd(), vergicalPadding);
                }
            }

            View columnHeaderView = createHeaderCell(column, container);

            TextView headerCell = (TextView) columnHeaderView.findViewById(column.getHeaderCellId());
            // Sequential ids let layoutHeaderCell place each cell after the previous one.
            columnHeaderView.setId(ID_BASE + index);
            container.addView(columnHeaderView);

            if (headerCell != null) {
                map.put(column, headerCell);
            }

            // Header width is the cell width plus the column's extra padding; 25% of 1040 px with
            // 30 px extra and 8 px padding gives 298 px.
            int px = column.getWidthPercent() * availableWidth / 100 + columnExtra;
            px += column.getExtraPadding();
            pxTotal += px;

            layoutHeaderCell(container, columnHeaderView, px);

            column.bindHeader((headerCell));
            index++;
        }
        // Width still unused after all columns goes to the last child so the header reaches the
        // edge; for 1080 px with 520 px fixed, a 40 px inset and 500 px of headers, 20 px is
        // added.
        if (fixedCols && index > 0) {
            int buffer = getAvailableWidth() - cellsWidth - scrollInset - pxTotal;
            if (buffer > 0) {
                headerView = container.getChildAt(container.getChildCount() - 1);
                headerView.getLayoutParams().width += buffer;
            }
        }
        return map;
    }

    /**
     * Re-sorts and redraws on every sort change and always returns true.
     */
    @Override
    public boolean onSortChanged(TableColumn<RowType> column, Boolean asc, boolean shifted) {
        sortRows();
        return true;
    }

    /**
     * With sort persistence and a UI-thread runner available, the sort is queued on that runner
     * and the redraw posted to the UI thread afterwards; otherwise it sorts and refreshes on the
     * calling thread.
     */
    protected void sortRows() {
        TaskQueue runner = Control.getInstance().getUiThreadRunner();
        if (supportsSortPersistence() && runner != null) {
            runWhenLoaded(runner);
        } else {
            resortAndRefresh();
        }
    }

    private void resortAndRefresh() {
        rebuildSortedRows();
        refresh2();
    }

    private void runWhenLoaded(TaskQueue runner) {
        runner.post(new Runnable() {
            @Override
            public void run() {
                rebuildSortedRows();
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        refresh2();
                    }
                });
            }
        });
    }

    /**
     * Replaces the sorted copy with the sort model's result over the current source rows.
     */
    protected void rebuildSortedRows() {
        List<RowType> rows = getRows();
        sortedRows = sortModel.sort(rows);
    }

    public List<RowType> getSortedRows() {
        List<RowType> sortedRows = this.sortedRows;
        return sortedRows == null ? getRows() : sortedRows;
    }

    /**
     * Resets sort state in the sort model over the source rows and drops the sorted copy, so reads
     * fall back to source order.
     */
    protected void clearSort() {
        sortModel.clear(getRows());
        sortedRows = null;
        refresh2();
    }

    /**
     * Looks the column up by key and toggles its sort without the shifted flag. A new sorted copy
     * is made only when a key is given; otherwise the current sorted list is kept.
     */
    private void applySort(String key, Boolean asc) {
        TableColumn<RowType> column = model.findColumn(key);
        sortModel.toggleSort(column, asc, false);
        if (key != null) {
            List<RowType> rows = getRows();
            sortedRows = sortModel.sortCopy(rows);
        }
    }

    /**
     * The sort model key, which header holders compare to detect a layout switch.
     */
    private String getLayoutName() {
        return sortModel != null ? sortModel.getKey() : null;
    }

    /**
     * Saved sort state lives in static maps keyed by layout name, so all adapters in the process
     * share it and it does not outlive the process.
     */
    private static Map<String, String> savedSortColumns = new HashMap<>();
    private static Map<String, Boolean> savedSortAscending = new HashMap<>();

    /**
     * An unknown layout name stops here; a key with no saved entry passes a null column and
     * direction to applySort.
     */
    protected void restoreSort(String key) {
        String sortKey = buildStorageKey(key);
        if (AppLog.isEmpty(sortKey)) {
            return;
        }

        String sortColumn = savedSortColumns.get(sortKey);
        Boolean asc = savedSortAscending.get(sortKey);
        applySort(sortColumn, asc);
    }

    /**
     * Column and direction are stored under the same storage key and always written together.
     */
    protected void saveSort(String key, String sortColumn, Boolean asc) {
        String sortKey = buildStorageKey(key);
        if (AppLog.isEmpty(sortKey)) {
            AppLog.warn("Failed to save sorting since layout is unknown.");
        } else {
            savedSortColumns.put(sortKey, sortColumn);
            savedSortAscending.put(sortKey, asc);
        }
    }

    protected void clearSavedSort(String key) {
        String sortKey = buildStorageKey(key);
        if (AppLog.isEmpty(sortKey)) {
            return;
        }
        savedSortColumns.remove(sortKey);
        savedSortAscending.remove(sortKey);
    }

    /**
     * Returns the layout name alone, or the layout name, an underscore and the key; layout main
     * with key pos gives main_pos. It returns null without a model.
     */
    private String buildStorageKey(String key) {
        ColumnsModel<RowType> model = getModel();
        if (model == null) {
            return null;
        }
        String res = model.getLayoutInfo().getName();
        return AppLog.isNotEmpty(key) ? res + "_" + key : res;
    }

    /**
     * Passes the list only to the expand logic and redraws; the adapter's own row list is not
     * replaced here.
     */
    public void setRows(List<RowType> rows) {
        if (TableExpandLogic.isEnabled(expandLogic)) {
            expandLogic.refresh(rows);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Positions here and in isExpanded are sorted-row indexes, without the header offset.
     */
    public boolean isExpandable(int position) {
        return expandLogic.canExpand(position, getSortedRows());
    }

    public boolean isExpanded(int position) {
        return expandLogic.isExpandedAt(position, getSortedRows());
    }

    public void applyColumnFilter(ColumnFilter filter) {
        expandLogic.applyFilter(filter, getSortedRows(), activityProvider);
    }

    /**
     * Runs on the UI thread: expands the sorted rows to the level for this key, restores the key's
     * expand state over the source rows, then redraws through the paced path.
     */
    public void applyExpandLevel(final String key, final int level) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                TableExpandLogic<RowType, ?, ?> logic = expandLogic;
                logic.expandToLevel(getSortedRows(), key, level);
                applyKeyState(key);
                refresh2();
            }
        });
    }

    public void applyKeyState(String key) {
        if (TableExpandLogic.isEnabled(expandLogic)) {
            expandLogic.restoreKeyState(key, getRows());
        }
    }

    /**
     * Read-and-clear, so each pending click is reported once.
     */
    boolean consumePendingClick() {
        boolean wasPending = pendingClick;
        pendingClick = false;
        return wasPending;
    }

    /**
     * rowPos is the sorted-row index a holder was last bound with. It is range-checked against the
     * source row count and passed unchanged to the listener, together with this adapter so the
     * listener can look the row up.
     */
    private void onRowTapped(int rowPos) {
        List<RowType> rows = getRows();
        int size = rows.size();

        if (rowPos < size) {
            RowClickListener l = rowClickListener;
            if (l != null) {
                l.onRowClick(rowPos, this);
            } else {
                AppLog.error("ignored click on row with index=" + rowPos + "; null listener");
            }
        } else {
            AppLog.error("ignored click on row with index=" + rowPos + "; we have only " + size + " rows");
        }
    }

    protected void prepareUpdate() {
        // nothing here
    }

    /**
     * Subclasses returning true make sortRows run on the UI-thread task queue.
     */
    protected boolean supportsSortPersistence() {
        return false;
    }

    /**
     * The default full-row type is 3; type 4 adds the expander cell in buildFixedCells.
     */
    protected int getRowType(RowType rowType) {
        return 3;
    }

    /**
     * When true, every row position is shifted by one for the header item.
     */
    public boolean hasHeader() {
        return true;
    }

    /**
     * When false, no summary, empty or total items are added.
     */
    protected boolean hasFooterRows() {
        return false;
    }

    /**
     * Consulted only when footers are enabled.
     */
    protected boolean hasSummaryRow() {
        return true;
    }

    public List<Integer> getFrozenRowIndexes() {
        return null;
    }

    /**
     * Both nested layouts must be nonzero for a nested rows cell to be created.
     */
    protected int getNestedHeaderLayout() {
        return 0;
    }

    protected int getNestedCellLayout() {
        return 0;
    }

    private int getHeaderLayout() {
        return headerLayout;
    }

    /**
     * Receives the sorted-row index and the adapter that owns the row.
     */
    public interface RowClickListener {
        void onRowClick(int rowIndex, RecyclerView.Adapter adapter);
    }

    /**
     * The only message the pace handler uses; while it is queued, a pace window is open.
     */
    private static final int PACE_MSG_ID = 1;

    /**
     * Pace bounds in milliseconds; MAX_PACE_MS is also the value at which onRowUpdated defers to
     * paced full updates.
     */
    static long MIN_PACE_MS = 400L;
    static long MAX_PACE_MS = 5000L;

    /**
     * Current pace in milliseconds; 0 disables pacing in updateRows.
     */
    private long pace = 0L;
    /**
     * Volatile because update callers write it and the pace handler reads it.
     */
    private volatile boolean pacedUpdatePending;
    public static int updateCount;
    static int seq;

    public static PerformanceTimer rowUpdateProfiler = new PerformanceTimer();
    public static PerformanceTimer rowRenderProfiler = new PerformanceTimer();

    /**
     * Ids are adapter positions, so when rows reorder an id stays with the slot, not with the row.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Header for fixed columns, starting at offset 0; like buildFixedCells, it spreads extra width
     * only when the model has no scrollable columns.
     */
    private class FixedHeaderHolder extends HeaderHolder {

        @Override
        protected int getContainerId() {
            return AppResources.IdRes.fixed_header_container;
        }

        @Override
        protected int getInnerContainerId() {
            return AppResources.IdRes.header_container;
        }

        @Override
        protected boolean hasFixedLayout() {
            return columnsModel.getScrollableColumns().isEmpty();
        }

        @Override
        protected List<TableColumn<RowType>> getHeaderColumns() {
            return columnsModel.getFixedColumns();
        }

        FixedHeaderHolder(View itemView, ColumnsModel<RowType> cm, int headerWidth) {
            super(itemView, cm, headerWidth);
        }

        @Override
        protected int getHeaderOffset() {
            return 0;
        }
    }

    /**
     * Header for scrollable columns, offset by the fixed columns' width so its extra width and
     * trailing buffer line up with the scrollable cells; the outer and inner containers are the
     * same view.
     */
    private class ScrollableHeaderHolder extends HeaderHolder {

        @Override
        protected int getContainerId() {
            return AppResources.IdRes.scrollable_header_container;
        }

        @Override
        protected int getInnerContainerId() {
            return AppResources.IdRes.scrollable_header_container;
        }

        @Override
        protected int getHeaderOffset() {
            return computeCellsWidth(columnsModel);
        }

        @Override
        protected boolean hasFixedLayout() {
            return true;
        }

        @Override
        protected List<TableColumn<RowType>> getHeaderColumns() {
            return columnsModel.getScrollableColumns();
        }

        ScrollableHeaderHolder(View itemView, ColumnsModel<RowType> cm, int headerWidth) {
            super(itemView, cm, headerWidth);
        }
    }

    /**
     * Lays its columns out once at construction and again only when the columns model version or
     * the sort layout name changes; each layout replaces the header cell map.
     */
    private abstract class HeaderHolder extends RecyclerView.ViewHolder {
        private final View container;
        private final int headerSize;
        final ColumnsModel<RowType> columnsModel;
        private int version;
        private String layoutName;

        private final Map<TableColumn, TextView> headerCells = new HashMap<>();

        protected Map<TableColumn, TextView> getHeaderCells() {
            return headerCells;
        }

        /**
         * Both values are updated only after a relayout, so an unchanged header costs one
         * comparison per bind.
         */
        void refreshIfChanged() {
            int newVersion = columnsModel.getVersion();
            String newLayoutName = getLayoutName();
            if (version != newVersion || !AppLog.isEqual(newLayoutName, layoutName)) {
                layoutHeader();
                version = newVersion;
                layoutName = newLayoutName;
            }
        }

        HeaderHolder(View itemView, ColumnsModel<RowType> cm, int headerWidth) {
            super(itemView);
            container = itemView.findViewById(getContainerId());
            headerSize = headerWidth;
            columnsModel = cm;
            version = cm.getVersion();
            layoutName = getLayoutName();
            layoutHeader();
        }

        /**
         * Layout direction is set from the app's RTL state before the cells are chained, so start
         * and end rules flip with it.
         */
        void layoutHeader() {
            if (headerSize <= 0) {
                return;
            }

            headerCells.clear();
            List<TableColumn<RowType>> cols = getHeaderColumns();
            container.setLayoutDirection(ViewUtils.isRtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            Map<TableColumn, TextView> map = buildHeaderCells(cols, container, getInnerContainerId(), getHeaderOffset(), hasFixedLayout());
            headerCells.putAll(map);
        }

        protected abstract int getHeaderOffset();

        protected abstract boolean hasFixedLayout();

        protected abstract List<TableColumn<RowType>> getHeaderColumns();

        protected abstract int getContainerId();

        protected abstract int getInnerContainerId();
    }

    /**
     * Holder of a full row, delegating binding to its fixed and scrollable parts.
     */
    public class RowHolder extends RecyclerView.ViewHolder {

        private final FixedRowHolder fixed;
        private final ScrollableRowHolder scrollable;

        public RowHolder(View itemView, FixedRowHolder fixed, ScrollableRowHolder scrollable) {
            super(itemView);
            this.fixed = fixed;
            this.scrollable = scrollable;
        }

        /**
         * Either part may be null, in which case it is skipped.
         */
        public void bind(final RowType row, int position) {
            if (fixed != null) {
                fixed.bind(row, position);
            }
            if (scrollable != null) {
                scrollable.bind(row, position);
            }
        }
    }

    /**
     * Handles clicks for the fixed part; its cells are prebuilt and only rebound.
     */
    public class FixedRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View view;

        @java.lang.SuppressWarnings({"unchecked"})
        private final List<TableCell> cells;

        private RowType row;
        private int position;

        FixedRowHolder(View itemView, List<TableCell> cells) {
            super(itemView);
            this.view = itemView;
            this.cells = cells;
            view.setOnClickListener(this);
        }

        /**
         * Expander visibility is refreshed before the cells are bound; the position is stored for
         * clicks, and a relayout is requested because cell contents can change size.
         */
        void bind(final RowType row, int position) {
            this.row = row;
            if (TableExpandLogic.isEnabled(expandLogic)) {
                updateExpander(row, view);
            }

            for (TableCell cell : cells) {
                cell.bind(position, this.row);
            }
            this.position = position;
            view.requestLayout();
        }

        @Override
        public void onClick(View view) {
            onRowTapped(position);
        }
    }

    /**
     * just a holder for normal rows
     */
    private class ScrollableRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View view;
        private final View contentView;
        private final List<TableCell> cells;
        private RowType row;
        private int position;

        /**
         * Applies the same FixedColumnRowLayout treatment as the scrollable header container, and
         * handles clicks on this part itself.
         */
        private ScrollableRowHolder(final View itemView, final List<TableCell> cells) {
            super(itemView);
            this.view = itemView;
            this.cells = cells;
            this.contentView = itemView.findViewById(AppResources.IdRes.CONTENT);

            FixedColumnRowLayout.applyTo(view);

            this.view.setOnClickListener(this);
        }

        void bind(final RowType row, int position) {
            this.row = row;
            for (TableCell cell : cells) {
                cell.bind(position, this.row);
            }
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            onRowTapped(position);
        }
    }

    // base for generated ids of cell and header cell views
    private static int ID_BASE = 1862861109;

    /**
     * Special rows have no cells; bindPosition calls the onRowViewCreated hook on every bind and
     * records the sorted index for clicks.
     */
    private class SpecialRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View view;
        private int position;

        SpecialRowHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.view.setOnClickListener(this);
        }

        void bindPosition(int position) {
            if (view != null) {
                onRowViewCreated(view);
            }

            this.position = position;
        }

        @Override
        public void onClick(View view) {
            onRowTapped(position);
        }
    }

    public class HeaderRowViewHolder extends RecyclerView.ViewHolder {
        final FixedHeaderHolder fixedHeader;
        final ScrollableHeaderHolder scrollableHeader;

        /**
         * Builds both header halves, then, if the model has headers, evens out text sizes across
         * their combined cells.
         */
        public HeaderRowViewHolder(View headerView, ColumnsModel<RowType> cm, int headerSize) {
            super(headerView);

            View fixedColView = headerView.findViewById(AppResources.IdRes.fixed_header_container);
            fixedHeader = new FixedHeaderHolder(fixedColView, cm, headerSize);

            View scrollableColView = headerView.findViewById(AppResources.IdRes.scrollable_header_container);
            FixedColumnRowLayout.applyTo(scrollableColView);
            scrollableHeader = new ScrollableHeaderHolder(scrollableColView, cm, headerSize);

            if (getModel().hasHeaders()) {
                Map<TableColumn, TextView> headerCells = new HashMap<>(fixedHeader.getHeaderCells());
                headerCells.putAll(scrollableHeader.getHeaderCells());
                adjustHeaderTextSize(headerCells, activityProvider);
            }

            // The empty listener makes the header clickable, so taps on it are consumed and do
            // nothing.
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        /**
         * Each half relays out only if its own change check finds a difference.
         */
        public void refresh() {
            fixedHeader.refreshIfChanged();
            scrollableHeader.refreshIfChanged();
        }
    }

    /**
     * Adjusts header font sizes so that the header cells use similar text sizes.
     */
    public static void adjustHeaderTextSize(Map<TableColumn, TextView> headerCells, ScrollableTableHost host) {

        Activity activity = host.activity();

        // There is nothing to even out with zero or one cell, or without an activity.
        if (AppLog.isEmpty(headerCells) || headerCells.size() == 1) {
            return;
        }

        if (activity == null) {
            return;
        }
        TypedValue readyForPurchaseMinSize = new TypedValue();
        activity.getResources().getValue(AppResources.DimenIds.web_app_column_header_min_size, readyForPurchaseMinSize, true);
        Map<Float, Integer> fontSizeMap = new HashMap<>();
        float measuredMaxSize = 0;
        for (TextView headerCell : headerCells.values()) {

            // Inner width is the layout width less horizontal padding; the MeasureSpec round trip
            // keeps only the size bits.
            int innerWidth = View.MeasureSpec.getSize(View.MeasureSpec.makeMeasureSpec(headerCell.getLayoutParams().width, View.MeasureSpec.EXACTLY)) - headerCell.getPaddingLeft() - headerCell.getPaddingRight();

            float textSize = ViewUtils.fitTextSize(headerCell, headerCell.getText(), innerWidth, readyForPurchaseMinSize.getFloat(), 1);
            if (measuredMaxSize == 0 || textSize > measuredMaxSize) {
                measuredMaxSize = textSize;
            }
            Integer curVal = fontSizeMap.get(textSize);
            if (curVal == null) {
                fontSizeMap.put(textSize, 1);
            } else {
                fontSizeMap.put(textSize, curVal + 1);
            }
        }

        // All cells already fit at one size, so they are left unchanged.
        if (fontSizeMap.size() == 1) {
            return;
        }

        // Example: fitted sizes of 30, 30 and 40 px average 33.3 px; 15% more is 38.3 px, which is
        // under the measured maximum of 40, so at density 2 the minimum becomes 16.7 dip and every
        // cell is set to 19.2 dip.
        double adjustedSize = 0;
        for (Float size : fontSizeMap.keySet()) {
            Integer p = fontSizeMap.get(size);
            adjustedSize += size * p;
        }
        double average = adjustedSize / headerCells.size();
        float maxTextSizePx = (float) (average * 1.15); // increase in 15%

        // updating min textSize in dip according to current density and setting text size in dip
        maxTextSizePx = Math.min(maxTextSizePx, measuredMaxSize);
        float minTextSizeDip = (float) (average / ViewUtils.getDensity());
        float maxTextSizeDip = maxTextSizePx / ViewUtils.getDensity();

        for (TextView headerCell : headerCells.values()) {
            if (headerCell instanceof AdjustableTextView) {
                ((AdjustableTextView) headerCell).minTextSizeDip(minTextSizeDip);
            }
            headerCell.setTextSize(maxTextSizeDip);
        }

        if (AppLog.isDebugEnabled()) {
            AppLog.debug("WebAppColumn.adjustColumnsHeaderMinTextSize FontMap:" + fontSizeMap);
            AppLog.debug(String.format("WebAppColumn.adjustColumnsHeaderMinTextSize: NONE density MIN size=%s, orig MAX=%s, adjusted MAX=%s", minTextSizeDip, measuredMaxSize / ViewUtils.getDensity(), maxTextSizeDip));
        }

        // Each column rebinds its header after the size change.
        for (TableColumn column : headerCells.keySet()) {
            TextView cell = headerCells.get(column);
            column.bindHeader((cell));
        }
    }

    /**
     * Cell that adds the child rows of an expanded row below it.
     */
    private class NestedRowsCell extends TableCell {
        private final ViewGroup group;
        private final ColumnsModel columnsModel;
        private final List<NestedRowHolder> holders = new ArrayList<>();

        /**
         * A TableCell with no view of its own; child rows are added straight into the group.
         */
        NestedRowsCell(ViewGroup group, ColumnsModel cmodel) {
            super(null);
            this.group = group;
            this.columnsModel = cmodel;
        }

        /**
         * Removes both views of every holder from the group before the list is emptied.
         */
        private void clearRows() {
            for (NestedRowHolder holder : holders) {
                holder.removeFrom(group);
            }
            holders.clear();
        }

        /**
         * Each child row appends a header view, which gets the scrollable columns, and a cell
         * view, which gets the fixed columns, to the group in child order.
         */
        @java.lang.SuppressWarnings({"unchecked"})
        private void inflateRows(List<RowType> rows) {
            for (RowType row : rows) {
                View header = inflater.inflate(getNestedHeaderLayout(), group, false);
                group.addView(header);
                FixedColumnRowLayout.applyTo(header);
                View cell = inflater.inflate(getNestedCellLayout(), group, false);
                group.addView(cell);
                NestedRowHolder holder = new NestedRowHolder(header, cell, row);
                holders.add(holder);
            }
        }

        /**
         * Holders are rebuilt only when the child count changes; otherwise the existing holders
         * are rebound by index, while each keeps the row it was created with for its click.
         */
        @Override
        public void bind(OrderRowModel row) {
            if (row.hasChildren()) {
                List rows = row.getChildren();
                int count = rows.size();
                if (count != holders.size()) {
                    clearRows();
                    inflateRows(rows);
                }
                for (int i = 0; i < count; i++) {
                    OrderRowModel nestedRow = (OrderRowModel) rows.get(i);
                    NestedRowHolder holder = holders.get(i);
                    holder.bind(i, nestedRow);
                }
            } else {
                clearRows();
            }
        }

        /**
         * Cells for both views are built with view type 6; the scrollable cells may take extra
         * width, and the fixed ones never do.
         */
        private class NestedRowHolder extends TableCell implements View.OnClickListener {
            private final View headerView;
            private final View cellView;
            private final List<TableCell> cells = new ArrayList<>();
            private final RowType row;
            private final int backgroundColor;

            NestedRowHolder(View headerView, View cellView, RowType row) {
                super(null);
                this.headerView = headerView;
                this.cellView = cellView;
                this.row = row;
                this.backgroundColor = ViewUtils.getThemeColor(headerView, AppResources.ColorIds.table_header_bg);
                int cellsWidth = computeCellsWidth(columnsModel);
                addCellViews(headerView, columnsModel.getScrollableColumns(), 6, cells, cellsWidth, AppResources.IdRes.cell_container, true);
                addCellViews(cellView, columnsModel.getFixedColumns(), 6, cells, 0, AppResources.IdRes.cell_container, false);

                headerView.setOnClickListener(this);
                cellView.setOnClickListener(this);
            }

            /**
             * Binds every cell of both views to the child row at its index.
             */
            @Override
            public void bind(int position, OrderRowModel row) {
                for (TableCell cell : cells) {
                    cell.bind(position, row);
                }
            }

            public void removeFrom(ViewGroup group) {
                group.removeView(headerView);
                group.removeView(cellView);
            }

            /**
             * The position-less bind is a no-op; binding goes through the overload with a
             * position.
             */
            @Override
            public void bind(OrderRowModel row) {
                // nothing
            }

            /**
             * Paints both views with the theme header background and reports the child row
             * captured at creation through onRowBound.
             */
            @Override
            public void onClick(View view) {
                headerView.setBackgroundColor(backgroundColor);
                cellView.setBackgroundColor(backgroundColor);
                BaseFixedColumnTableRowAdapter.this.onRowBound(row);
            }
        }
    }
}
