/*
 * Keeps one filter state (key, value and set flag) shared by an orders controller and a trades
 * data source, and pushes each change to whichever of them is attached. A target attached later
 * has the stored filter replayed to it. While data runs, it listens for account selection and
 * resubscribes both targets: onDataStart registers the listener and onDataStop removes it.
 */
package atws.activity.liveorders;

import account.Account;
import account.AccountListener;

import android.app.Activity;

import atws.activity.trades.Filterable;
import atws.activity.trades.PortfolioData;
import atws.shared.activity.base.BaseSubscription;

import data.filters.base.SearchFilter;
import app.ui.trades.ContractKey;

import model.ActivityModel;

import app.control.Control;

/**
 * Class which will share information about
 * filters between all controlled instances.
 * It will also mediate process of changing account.
 */
public class LiveOrdersController extends BaseSubscription implements Filterable {
    /**
     * Null means no filter is stored, and in that case setOrderFilter and setTradesFilter skip the
     * replay.
     */
    private ContractKey currentFilter;
    private boolean filterSet;
    private Object filterValue;
    private OrdersTradesController orderFilter;
    private PortfolioData tradesFilter;
    private Account m_account;

    /**
     * Every selection event reloads, even for the account already held, because this listener does
     * not go through setAccount's equality check.
     */
    private final AccountListener accountListener = new AccountListener() {
        @Override
        public void accountSelected(Account account_) {
            reloadData();
        }
    };

    LiveOrdersController(SubscriptionKey key_) {
        super(key_);
    }

    OrdersTradesController getOrderFilter() {
        return orderFilter;
    }

    PortfolioData getTradesFilter() {
        return tradesFilter;
    }

    protected void registerListeners() {
        Control.getInstance().addAccountListener(accountListener);
        // Reads the account selected at registration; setAccount reloads only when that account
        // differs from the stored one.
        setAccount(Control.getInstance().getSelectedAccount());
    }

    protected void unregisterListeners() {
        Control.getInstance().removeAccountListener(accountListener);
    }

    @Override
    protected void onDataStart() {
        super.onDataStart();
        registerListeners();
    }

    @Override
    protected void onDataStop() {
        unregisterListeners();
        super.onDataStop();
    }

    /**
     * Keeps the selected account; a different account reloads the orders and trades shown.
     */
    protected void setAccount(Account account) {
        // A null account never counts as equal, so passing null always stores null and reloads.
        if (account != null && account.equals(m_account)) {
            return;
        }
        m_account = account;
        reloadData();
    }

    /**
     * Resubscribes both filter targets so they fetch the data of the current account.
     */
    void reloadData() {
        if (orderFilter != null) {
            // The cast only picks which resubscribe overload is called.
            orderFilter.resubscribe((ActivityModel) null);
        }
        if (tradesFilter != null) {
            tradesFilter.resubscribe();
        }
    }

    void setOrderFilter(OrdersTradesController f) {
        orderFilter = f;
        // Replays the stored key, value and flag so a newly attached target matches the other one.
        if (currentFilter != null) {
            applyFilter(currentFilter, filterValue, filterSet);
        }
    }

    void setTradesFilter(PortfolioData f) {
        tradesFilter = f;
        if (currentFilter != null) {
            applyFilter(currentFilter, filterValue, filterSet);
        }
    }

    public void clearFilter(Object filterValue_) {
        // The stored state is cleared first, so targets attached afterwards get nothing replayed.
        currentFilter = null;
        filterSet = false;
        filterValue = null;
        if (orderFilter != null) {
            orderFilter.setFilter(null, filterValue_, true);
            // Orders get a null filter and are resubscribed explicitly; the trades side below gets
            // no resubscribe call from this method.
            orderFilter.resubscribe((ActivityModel) null);
        }

        if (tradesFilter != null) {
            // The key's code has only the bit at the trades filter index set; for example, an
            // index of 3 gives 1 << 3 = 8.
            tradesFilter.applyFilter(ContractKey.ofCode(1 << tradesFilter.getFilterIndex()), filterValue_, true);
        }
    }

    @Override
    public boolean setFilter(SearchFilter filterable_, Object value_, boolean set_) {
        // The cast is unconditional, so a SearchFilter that is not a ContractKey throws
        // ClassCastException.
        return applyFilter((ContractKey) filterable_, value_, set_);
    }

    public ContractKey getCurrentFilter() {
        return currentFilter;
    }

    public boolean applyFilter(ContractKey key, Object filterValue_, boolean set_) {
        boolean ret = false;

        // The state is stored even when the value is a BaseSubscription, but replaying it calls
        // this method again, so it is still not forwarded.
        currentFilter = key;
        filterValue = filterValue_;
        filterSet = set_;
        // A BaseSubscription value reaches neither target, and the method returns false.
        if (!(filterValue_ instanceof BaseSubscription)) {
            if (tradesFilter != null) {
                // The non-short-circuit |= calls both targets, so the result is true if either one
                // reports true.
                ret |= tradesFilter.applyFilter(key, filterValue_, set_);
            }
            if (orderFilter != null) {
                ret |= orderFilter.setFilter(key, filterValue_, set_);
            }
        }

        return ret;
    }

    @Override
    protected void onActivityAttached(Activity activity_) {

    }

    @Override
    protected void onActivityDetached(Activity activity_) {

    }
}
