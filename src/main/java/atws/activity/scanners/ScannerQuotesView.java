package atws.activity.scanners;

import android.app.Activity;
import android.view.View;

import utils.AppLog;

import atws.app.R;
import atws.shared.activity.base.TableDataHandler;
import atws.shared.activity.scanners.ScannerQuotesHost;
import atws.shared.activity.scanners.ScannerQuotesModel;
import atws.shared.activity.scanners.ScannerQuotesSource;
import atws.shared.activity.scanners.ScannerTableAdapter;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.AppFormats;
import atws.shared.ui.table.LeadingColumn;
import atws.shared.ui.table.RowDecorator;
import atws.shared.ui.table.RowPredicate;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TableExpandLogic;
import atws.shared.ui.table.TrailingColumn;
import atws.shared.ui.table.UserContext;

import data.rows.OrderRowModel;
import atws.shared.activity.scanners.StudyGroup;

import model.ActivityModel;

import quotes.records.TableRecord;

import java.util.List;

public class ScannerQuotesView extends ScannerTableAdapter {

    /**
     * Read from resources once, when the class loads, and given to UserContext as the width of the
     * last column.
     */
    public static final int lastColumnWidthPercent = ResourceStrings.getInteger(R.integer.scanners_last_column_width_percent);
    /**
     * Zero means a selection is still pending; it becomes the row count the first time rows
     * appear.
     */
    private int lastSize = 0;
    private Runnable refreshCallback;
    private final ScannerQuotesHost subscription;

    public ScannerQuotesView(final Activity activity, ScannerQuotesModel activityModel, final ScannerQuotesHost subscription) {
        super(activity, activityModel, R.layout.scanner_quote_row, new LeadingColumn(), new UserContext(lastColumnWidthPercent), new TrailingColumn(), null, null, new RowDecorator());
        this.subscription = subscription;
        final String instrument = quotesModel().studyGroup().getSelected();
        // Selection state is initialised before the stored instrument is looked up by key.
        getLogic().initSelection(getRows());
        if (AppLog.isNotEmpty(instrument)) {
            getLogic().selectByKey(instrument, getRows());
        }
    }

    public void setRefreshCallback(Runnable callback) {
        this.refreshCallback = callback;
    }

    @Override protected TableExpandLogic<OrderRowModel, ActivityModel, TableRecord> createLogic()
    {
        return new ScannerQuotesAdapter();
    }

    @Override public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        applyPendingSelection();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        applyPendingSelection();
    }

    private void applyPendingSelection() {
        // Example: the first change brings 0 rows, so nothing happens; the next brings 12 rows, so
        // lastSize becomes 12 and the match is selected; every later change skips this block.
        if (lastSize == 0) {
            List<OrderRowModel> modelList = getRows();
            final int size = modelList != null ? modelList.size() : 0;
            if (size > 0) {
                final String instrument = quotesModel().studyGroup().getSelected();
                // The latch is set even when the instrument is empty or not found, so no second
                // attempt follows.
                lastSize = size;
                if (AppLog.isNotEmpty(instrument)) {
                    final int position = indexOf(new RowPredicate() {
                        @Override
                        public boolean accept(Object o) {
                            return matches((OrderRowModel) o);
                        }

                        public boolean matches(OrderRowModel row) {
                            return AppLog.areEqual(row.getInstrument(), instrument);
                        }
                    });
                    // A negative index means no row matches; nothing is selected and the callback
                    // does not run.
                    if (position >= 0) {
                        getLogic().selectItem(position, modelList);
                        if (refreshCallback != null) {
                            refreshCallback.run();
                        }
                    }
                }
            }
        }
    }

    public void resetSelection() {
        lastSize = 0;
    }

    private class ScannerQuotesAdapter extends TableExpandLogic<OrderRowModel, ActivityModel, TableRecord> {

        @Override protected TableDataHandler<ActivityModel, TableRecord> getSubscription() {
            // Gives a null handler when there is no host or the host has no quotes source.
            final ScannerQuotesSource sub = subscription != null ? subscription.getQuotesSource() : null;
            return sub != null ? sub.getActivityHandler() : null;
        }

        @Override public boolean selectItem(int scrollToPosition, List<OrderRowModel> items) {
            final boolean result = super.selectItem(scrollToPosition, items);
            final OrderRowModel selected = items.get(scrollToPosition);
            // Storing selectedKey() in the study group is what the constructor and
            // applyPendingSelection read back as the instrument to select.
            final StudyGroup group = ScannerQuotesView.this.quotesModel().studyGroup();
            if (group != null) {
                group.setSelected(selectedKey());
            }
            return result;
        }

        @Override
        public void onRefresh() {
            ScannerQuotesView.this.refreshTable();
        }

        /**
         * Both factories return AppFormats whatever the column count or row model.
         */
        @Override protected TableCell createViewHolder(View row, int viewsInOneColumn) {
            return new AppFormats(row);
        }

        @Override protected TableCell createViewHolder(View row, OrderRowModel model) {
            return new AppFormats(row);
        }
    }
}
