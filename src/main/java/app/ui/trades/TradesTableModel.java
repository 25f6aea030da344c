/*
 * Keeps the execution list for a trades table and the server subscription that fills it. subscribe
 * clears the list, registers an account listener so that picking an account resubscribes, and
 * requests executions for the selected account; replies reach tradesCallback and are applied on
 * the UI thread, then the listener is told in a further UI-thread task. unsubscribe sends a
 * request with no account and scope NONE and drops the subscription id when its matching reply or
 * an error arrives. Subclasses supply the column spec, the UI runner and error display.
 */
package app.ui.trades;

import account.Account;
import account.AccountListener;

import columns.ColumnSpec;
import columns.TradeScope;

import app.control.Control;
import app.control.LoginTelemetryManager;

import app.executions.Execution;
import app.executions.ExecutionsBatch;
import app.executions.ExecutionsCallback;
import app.executions.ExecutionsListenerAdapter;

import utils.AppLog;

import atws.shared.util.ResultCallback;

import com.ib.net.NamedRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for executions/trades table view
 */
public abstract class TradesTableModel {
    private List<Execution> trades = new ArrayList<>();

    /**
     * Last filter passed to subscribe, reused by resubscribe; may be null.
     */
    private ContractKey filter;
    private boolean subscribed;
    private boolean tradesLoaded;
    /**
     * True while the previous batch said more follow, so the next batch is appended instead of
     * starting a new list.
     */
    private boolean moreToFollow;

    private String subscriptionId;

    private ResultCallback<UpdateType> listener;

    public enum UpdateType {
        CLEANUP,
        UPDATE
    }

    private ExecutionsCallback tradesCallback = new ExecutionsCallback() {
        @Override public void onExecutions(final ExecutionsBatch batch) {
            if (AppLog.debugEnabled()) {
                AppLog.debug("requestTrades.OK: " + batch);
            }
            runOnUi(new NamedRunnable("TradesTableModel.onTrades") {
                @Override public void run() {
                    tradesLoaded = true;

                    // The first flagged batch of a reply replaces the current list and reports the
                    // telemetry response. Any other batch is appended.
                    final boolean resetTrades = batch.hasMore() && !moreToFollow;
                    // Example: batches flagged more, more, then last: the first clears the list,
                    // the next two append, and the last resets the flag so a later flagged batch
                    // clears again; a lone unflagged batch only appends.
                    moreToFollow = batch.hasMore();

                    List<Execution> trades = batch.getExecutions();
                    if (resetTrades) {
                        (TradesTableModel.this.trades).clear();
                        LoginTelemetryManager.INSTANCE.response("trades");
                    }
                    (TradesTableModel.this.trades).addAll(trades);

                    onTradesChanged(UpdateType.UPDATE);
                }
            });

        }

        // Runs on the calling thread, not through runOnUi, and leaves the list as it was.
        @Override public void onError(String error) {
            tradesLoaded = true;
            error = "requestTrades.fail: " + error;
            AppLog.err(error);
            showError(error);
        }
    };


    /**
     * Produces the {@link ColumnSpec} from which the trade scope of the subscription is built
     *
     * @see #subscribe(ContractKey)
     */
    protected abstract ColumnSpec createSubscriptionKey();

    public List<Execution> getTrades() {
        return trades;
    }

    public boolean isTradesLoaded() {
        return tradesLoaded;
    }

    public void setListener(ResultCallback<UpdateType> listener) {
        this.listener = listener;
    }

    /**
     * This method should be defined by descendant to define behaviour in order to process view interaction thread.
     */
    protected abstract void runOnUi(Runnable action);

    protected abstract void showError(String error);

    private static Control control() { return Control.getInstance(); }

    /**
     * unsubscribe clears the subscribed flag first, so subscribe sends a fresh request with the
     * stored filter instead of returning early.
     */
    protected void resubscribe() {
        unsubscribe();
        subscribe(filter);
    }

    protected void onTradesChanged(final UpdateType type) {
        runOnUi(new NamedRunnable("TradesTableModel.fireTableChanged()") {
            @Override public void run() {
                if (listener != null) {
                    listener.onResult(type);
                }
            }
        });

    }

    private final AccountListener m_accountListener = new AccountListener() {
        @Override public void accountSelected(Account account) {
            resubscribe();
        }
    };

    /**
     * @param filter nullable, if null value is delivered, {@link ContractKey#empty()} is used
     */
    public void subscribe(ContractKey filter) {
        this.filter = filter;
        // A repeat call only stores the filter, which is used on the next resubscribe.
        if (subscribed) {
            // already subscribed
            return;
        }

        control().addAccountListener(m_accountListener);

        tradesLoaded = false;
        moreToFollow = false;
        trades.clear();
        onTradesChanged(UpdateType.CLEANUP);

        Account account = control().getSelectedAccount();
        // With no account, subscribed stays false but the account listener stays registered, so
        // selecting an account later subscribes.
        if (account == null) {
            return;
        }

        ContractKey key = this.filter != null ? this.filter : ContractKey.empty();
        // The period is the days of trades shown: the week when the session allows seven days, else today.
        int period = control().getReadOnlyState().isAllowSevenDaysTrades() ? 7 : 1;
        requestTrades(account.getId(), TradeScope.forColumns(createSubscriptionKey()), period, key.getText(), key.getSymbol(), key.getLastTradeTime(), tradesCallback);

        subscribed = true;
    }

    private void requestTrades(String accountId,
                               TradeScope scope,
                               int period,
                               String contractNameFilter,
                               String symbolFilter,
                               long sinceTimestampFilter,
                               ExecutionsCallback callback) {

        // The previous subscription id, possibly null, goes to sendRawMessage before the new
        // request's id replaces it.
        control().sendRawMessage(subscriptionId);
        subscriptionId = control().requestExecutions(accountId, scope, period, contractNameFilter, symbolFilter, sinceTimestampFilter, callback);
    }

    public void unsubscribe() {
        // Removed even when not subscribed, which also undoes the listener left by a subscribe
        // that found no account.
        control().removeAccountListener(m_accountListener);

        if (!subscribed) {
            // already unsubscribed
            return;
        }

        // Unsubscribing goes through the same request path with no account, scope NONE, period 0
        // and time Long.MAX_VALUE.
        // the id of this request: its reply must not end a subscription made after it (a resubscribe's)
        final String[] request = new String[1];
        requestTrades(null, TradeScope.NONE, 0, null, null, Long.MAX_VALUE, new ExecutionsCallback() {

            @Override public void onExecutions(ExecutionsBatch executionsBatch) {
                if (AppLog.debugEnabled()) {
                    AppLog.debug("requestTrades.unsubscribe.OK: " + executionsBatch);
                }
                if (request[0] != null && !request[0].equals(subscriptionId)) {
                    return;
                }
                tradesLoaded = false;
                clearSubscription();
            }

            @Override public void onError(String error) {
                tradesLoaded = false;
                clearSubscription();
                error = "unsubscribeTrades.fail: " + error;
                AppLog.warning(error);
                showError(error);
            }

            // Checks again because onError calls it directly; an error still resets tradesLoaded
            // even when a newer subscription holds the id.
            private void clearSubscription() {
                if (request[0] != null && !request[0].equals(subscriptionId)) {
                    return;
                }
                control().sendRawMessage(subscriptionId);
                subscriptionId = null;
                control().setExecutionsListener(new ExecutionsListenerAdapter(null));
            }
        });
        // Set after requestTrades returns, so it holds this unsubscribe request's own id; a reply
        // arriving before this line sees null and passes the check.
        request[0] = subscriptionId;

        // Cleared at once rather than on the reply, so a following subscribe goes ahead.
        subscribed = false;
    }

    public void clearTrades() {
        trades.clear();
        onTradesChanged(TradesTableModel.UpdateType.CLEANUP);
    }

    /**
     * True if any loaded execution passes isZero and has side 'S'; false for an empty list.
     */
    public boolean hasSellTrade() {
        for(Execution trade: trades) {
            if (trade.isZero() && trade.getSide().charValue() == 'S') {
                return true;
            }
        }

        return false;
    }
}
