/*
 * Backs the portfolio table with the data of a portfolio subscription, reusing the one registered
 * under the portfolio key unless the caller passes other data. The adapter's onDataChanged is the
 * subscription's redraw listener: each data change copies the data's filtered rows into the table,
 * re-sorts them, refreshes the view, shows or hides the loading state and passes the account
 * values to the account data row. While the list scrolls, a redraw is held back and run once when
 * scrolling stops.
 */
package atws.activity.portfolio;

import java.util.List;

import app.ui.base.AbstractDataItem;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.TableAdapterBase;
import atws.shared.ui.table.TableColumns;

/**
 * The portfolio table: one row per position of the portfolio data, columns from the portfolio
 * columns model.
 */
public class PortfolioTableAdapter extends BaseFixedColumnTableRowAdapter<AbstractDataItem> implements TableAdapterBase, RegularPortfolioAdapter {
    private final PortfolioActivity m_activity;
    private final PortfolioSubscription m_subscription;
    private boolean m_scrolling;
    private boolean m_changedWhileScrolling;

    public PortfolioTableAdapter(PortfolioActivity activity, PortfolioData data) {
        super(activity, R.layout.table_row, R.layout.table_special_row, R.layout.table_header, TableColumns.getPortfolioColumns());
        PortfolioSubscription subscription = SubscriptionKeys.find(SubscriptionKeys.PORTFOLIO);
        // A found subscription is kept when data is null; a new one registers itself under the
        // portfolio key.
        if (subscription == null || (data != null && subscription.getData() != data)) {
            subscription = new PortfolioSubscription(SubscriptionKeys.PORTFOLIO, data);
        }
        m_subscription = subscription;
        m_activity = activity;
        // Needs m_activity set first, since onDataChanged uses it; setRedraw drops the earlier
        // redraw listener from the data.
        m_subscription.setRedraw(this::onDataChanged);
        // Fills the table at once, before any change is reported.
        onDataChanged();
    }

    public PortfolioSubscription subscription() {
        return m_subscription;
    }

    public PortfolioData dataModel() {
        return m_subscription.getData();
    }

    @Override
    public PortfolioData getViewportHost() {
        return dataModel();
    }

    @Override
    public void setScrolling(boolean scrolling) {
        m_scrolling = scrolling;
        // The flag is cleared before redrawing, so the held-back change is drawn once.
        if (!scrolling && m_changedWhileScrolling) {
            m_changedWhileScrolling = false;
            onDataChanged();
        }
    }

    /**
     * The table shows the data model's current rows (the loading text until the first ones came), the account data
     * row its account values; while the list scrolls, the redraw waits.
     */
    @Override
    public void onDataChanged() {
        if (m_scrolling) {
            m_changedWhileScrolling = true;
            return;
        }
        List<AbstractDataItem> rows = getRows();
        // The rows are copied, so the sorted rows must be rebuilt from them next.
        rows.clear();
        rows.addAll(dataModel().getRows());
        rebuildSortedRows();
        refresh2();
        m_activity.showPortfolioLoading(dataModel().isLoading());
        if (m_activity.accountDataAdapter() != null) {
            m_activity.accountDataAdapter().setValues(dataModel().getAccountValues());
        }
    }

    @Override
    public void rebind() {
        onDataChanged();
    }
}
