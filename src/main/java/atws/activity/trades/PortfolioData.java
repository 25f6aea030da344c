package atws.activity.trades;

import android.app.Activity;

import app.ui.trades.ContractKey;
import app.ui.trades.TradesTableModel;
import atws.activity.base.ActivityListener;
import atws.shared.activity.base.BaseSubscription;
import columns.ColumnSpec;
import utils.AppLog;

/**
 * Data side of the trades table: the trades (executions) of the selected account, filtered by
 * contract or trade day, with the columns the table asks for. The trades fragment is told when the
 * trades change.
 */
public class PortfolioData extends BaseSubscription<Activity> {
    private final BaseSubscription<?> m_parent;
    private ColumnSpec m_columns = new ColumnSpec();
    private ContractKey m_filter;
    private int m_selectedDay;
    private TradesFragment m_fragment;
    private final TradesTableModel m_trades = new TradesTableModel() {
        @Override
        protected ColumnSpec createSubscriptionKey() {
            return m_columns;
        }

        @Override
        protected void runOnUi(Runnable action) {
            BaseSubscription.postToUi(action);
        }

        @Override
        protected void showError(String error) {
            AppLog.error("Trades: " + error);
        }
    };

    public PortfolioData(SubscriptionKey key, BaseSubscription<?> parent) {
        super(key);
        m_parent = parent;
        m_trades.setListener(type -> {
            if (m_fragment != null && m_fragment.getActivity() != null) {
                m_fragment.dataChanged(type);
            }
        });
    }

    public BaseSubscription<?> getParent() {
        return m_parent;
    }

    public TradesTableModel getTrades() {
        return m_trades;
    }

    public ContractKey getFilter() {
        return m_filter;
    }

    /**
     * Which filter flag the trades table uses for its own filter.
     */
    public int getFilterIndex() {
        return 0;
    }

    public int getSelectedDay() {
        return m_selectedDay;
    }

    public void setSelectedDay(int day) {
        m_selectedDay = day;
    }

    /**
     * Shows the trades matching filter; true when that changed the subscription.
     */
    public boolean subscribe(ContractKey filter, Object listener, boolean force) {
        if (listener instanceof TradesFragment) {
            m_fragment = (TradesFragment) listener;
        }
        boolean changed = force || !AppLog.areEqual(filter, m_filter);
        m_filter = filter;
        if (changed && isSubscribed()) {
            reloadData();
        }
        return changed;
    }

    public boolean applyFilter(ContractKey key, Object value, boolean set) {
        return subscribe(set ? key : null, value, false);
    }

    /**
     * True when the columns asked for differ from those subscribed.
     */
    public boolean applyColumns(ColumnSpec spec) {
        boolean changed = !spec.getIds().equals(m_columns.getIds());
        m_columns = spec;
        return changed;
    }

    public void reloadData() {
        m_trades.unsubscribe();
        m_trades.subscribe(m_filter);
    }

    public void reset() {
        m_filter = null;
        m_selectedDay = 0;
        if (isSubscribed()) {
            reloadData();
        }
    }

    /** The trades page listens while it is shown: it is told of the trades' changes. */
    @Override
    protected void bindFragment(ActivityListener fragment) {
        if (fragment instanceof TradesFragment) {
            m_fragment = (TradesFragment) fragment;
        }
    }

    @Override
    protected void subscribe() {
        m_trades.subscribe(m_filter);
    }

    @Override
    protected void unsubscribe() {
        m_trades.unsubscribe();
    }
}
