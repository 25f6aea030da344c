/*
 * Table adapter for the option exercise list. Its rows are copied from the subscription's data
 * source each time that data changes, and a by-index record keeps which rows are selected. The
 * constructor reuses the subscription registered under the list's key, unless it is missing or
 * bound to another data source, and then makes itself that subscription's redraw target.
 * setEmptyView, rebind and redraws all run the same refresh, which also shows or hides the empty
 * text.
 */
package atws.activity.exercise;

import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.base.AbstractDataItem;
import atws.activity.portfolio.PortfolioData;
import atws.activity.portfolio.RegularPortfolioAdapter;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.ColumnsModelFactory;
import atws.shared.ui.table.TableAdapterBase;

/**
 * The option exercise list's table: one row per option position that passes the filter, the
 * empty text when none does, and the rows selected.
 */
public class OptionExerciseListAdapter extends BaseFixedColumnTableRowAdapter<AbstractDataItem> implements TableAdapterBase, RegularPortfolioAdapter {
    private final OptionExerciseListSubscription m_subscription;
    /**
     * Holds row indices only; onDataChanged neither reads nor changes it.
     */
    private final Selection m_selection = new Selection();
    private TextView m_emptyView;

    /** The rows selected, by index. */
    public static class Selection {
        /**
         * A set, so selecting a row twice keeps one entry and removing an unselected row does
         * nothing.
         */
        private final Set<Integer> m_rows = new HashSet<>();

        public void setItemSelected(int row, boolean selected) {
            if (selected) {
                m_rows.add(row);
            } else {
                m_rows.remove(row);
            }
        }

        public boolean isItemSelected(int row) {
            return m_rows.contains(row);
        }
    }

    public OptionExerciseListAdapter(OptionExerciseListActivity activity, OptionExerciseListDataSource dataSource) {
        super(activity, R.layout.table_row, R.layout.table_special_row, R.layout.table_header, ColumnsModelFactory.optionExerciseColumns());
        OptionExerciseListSubscription subscription = SubscriptionKeys.find(SubscriptionKeys.OPTION_EXERCISE_LIST);
        // A null dataSource keeps any subscription found. A non-null one that differs from the
        // found subscription's source builds a new subscription on it.
        if (subscription == null || (dataSource != null && subscription.getDataSource() != dataSource)) {
            subscription = new OptionExerciseListSubscription(SubscriptionKeys.OPTION_EXERCISE_LIST, dataSource);
        }
        m_subscription = subscription;
        // Set even on a reused subscription, so its data changes redraw this adapter.
        m_subscription.setRedraw(this::onDataChanged);
    }

    public OptionExerciseListSubscription getSubscription() {
        return m_subscription;
    }

    public Selection getSelectionAdapter() {
        return m_selection;
    }

    public void setEmptyView(TextView emptyView) {
        m_emptyView = emptyView;
        // Refreshes at once, so the empty text's visibility matches the rows already loaded.
        onDataChanged();
    }

    @Override
    public PortfolioData getViewportHost() {
        return m_subscription.getDataSource();
    }

    @Override
    public void setScrolling(boolean scrolling) {
    }

    /** The table shows the data source's rows; the empty text shows when there are none. */
    @Override
    public void onDataChanged() {
        List<AbstractDataItem> rows = getRows();
        // The base class's row list is cleared and refilled in place, then the sort order is
        // rebuilt before the table redraws.
        rows.clear();
        rows.addAll(m_subscription.getDataSource().getRows());
        rebuildSortedRows();
        refresh2();
        if (m_emptyView != null) {
            // Uses the unfiltered copy just made, so the empty text shows exactly when the data
            // source has no rows.
            m_emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void rebind() {
        onDataChanged();
    }
}
