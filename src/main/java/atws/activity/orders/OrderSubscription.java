/*
 * Keeps an order ticket's data and subscriptions while its activity attaches and detaches, passing
 * most order work to an OrderSubscriptionLogic controller built in the constructor. Each attach
 * gives the controller a fresh OrderEditProvider, starts it and binds the order table; detach
 * pauses it and unbinds. startSubscription and stopSubscription add and remove the accounts
 * listener, start and stop contract details and, in snapshot mode, end the quote snapshot. Also
 * owned here: a contract details controller, made once when allowed, and a performance details web
 * app whose quantity changes are delayed through handler2.
 */
package atws.activity.orders;

import account.Account;
import account.AccountManager;
import account.AccountChangeListener;

import app.control.Control;
import app.control.OrderRecord;
import app.orders.ContractOrder;
import orders.OrderType;
import trading.InitialOrderType;
import app.orders.OrderAttachType;
import app.orders.OrderMessageResponse;
import app.orders.CancelOrderProcessor;
import app.orders.OrderView;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;

import utils.AppLog;

import columns.ColumnIds;

import atws.activity.contractdetails.ContractDetailsController;
import atws.activity.performance.PerformanceDetailsWebAppSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.order.OrderActivity;
import atws.shared.activity.order.OrderDetailsModel;
import atws.shared.activity.order.OrderEntryDataHolder;
import atws.shared.activity.order.OrderEntryListener;
import atws.shared.activity.order.OrderSubscriptionLogic;
import atws.shared.activity.order.OrderUpdate;
import atws.shared.app.AccountInfo;
import atws.shared.model.OrderModel;

import model.ActivityModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSubscription extends OrderActivity<OrderEditActivity> implements OrderEntryListener {

    /**
     * Market data columns for the contract details panel; the controller is given its own
     * ArrayList copy, because Arrays.asList returns a fixed-size list.
     */
    private static final List<Integer> COLUMN_IDS = Arrays.asList(ColumnIds.BID, ColumnIds.ASK, ColumnIds.LAST,
            ColumnIds.CHANGE, ColumnIds.CHANGE_PERCENT, ColumnIds.VOLUME);

    private ContractDetailsController contractDetails;
    private Runnable pendingAction;
    private PerformanceDetailsWebAppSubscription performanceDetails;
    /**
     * Set only by refreshPerformanceDetails after performance details exist, so a non-null
     * handler2 implies a non-null performanceDetails.
     */
    private Handler handler2;
    /**
     * The last posted quantity task, kept so that a newer change can cancel it.
     */
    private Runnable pendingQuantityChange;
    /**
     * Set by setOrderEditListener; createHandler dereferences it, so it must be set first.
     */
    private LiveOrdersChartPage orderEditListener;
    private final OrderSubscriptionLogic controller;

    private final AccountChangeListener accountsListener = new AccountChangeListener() {
        @Override
        public void onAccountsChanged() {
            // The activity is looked up when the posted task runs, so a ticket with no attached
            // activity skips the refresh.
            AccountInfo.post(new Runnable() {
                @Override
                public void run() {
                    OrderEditActivity activity = (OrderEditActivity) OrderSubscription.this.activity();
                    if (activity != null) {
                        // the form's account may be another now: its account info is asked for again
                        controller.resubscribeAccountFunds();
                        activity.onAccountsListChanged();
                    }
                }
            });
        }
    };

    @Override
    protected void onActivityStop(OrderEditActivity activity) {
        stopOrderActivity((OrderEditActivity) activity);
    }

    @Override
    protected void onActivityDetached(OrderEditActivity activity) {
        detachOrderActivity((OrderEditActivity) activity);
    }

    @Override
    protected void onActivityAttached(OrderEditActivity activity) {
        attachOrderActivity((OrderEditActivity) activity);
    }

    /**
     * Constructs subscription based on subscription key.
     */
    OrderSubscription(OrderEditActivity activity, OrderRecord mode, char actionData,
            boolean autoAdjustable, String searchString, InitialOrderType initialType, Double orderValue) {
        super(activity.createSubscriptionKey());

        OrderEditProvider edit = new OrderEditProvider(activity);
        // Only WITH_PRICE starts the ticket as a limit order; any other initial type passes null.
        controller = new OrderSubscriptionLogic(this, this, edit, mode, actionData, autoAdjustable, searchString,
                initialType == InitialOrderType.WITH_PRICE ? OrderType.LIMIT : null, orderValue);
        // Called after controller is assigned, so the order record can be read.
        refreshPerformanceDetails();
    }

    /**
     * In snapshot mode (the snapshot listener set): a snapshot of the contract's quote is asked for it (true), which
     * the ticket shows (its own record's updates it drops then); else nothing is asked.
     */
    public boolean requestSnapshot() {
        OrderRecord record = controller.getOrder();
        OrderModel snapshotListener = getQuoteListenable();
        // Both the record and the snapshot listener are needed; without either, nothing is
        // requested and false is returned.
        if (record != null && snapshotListener != null) {
            Control.getInstance().requestSnapshot(record.getConidExchange(), snapshotListener, app.control.MarketDataUtils.SNAPSHOT);
            return true;
        }
        return false;
    }

    /** The account's orders need the time the order was decided (a manual order time): the user is told. */
    public void showManualOrderTimeWarning(Account account) {
        showError(atws.shared.resources.ResourceStrings.getString(atws.app.R.string.MANUAL_ORDER_TIME_WARNING));
    }

    /** The link stored under the key (else the default one) goes to the callback. */
    public void requestLink(String key, String defaultUrl, atws.shared.util.LinksUtils.UrlFetchCallback callback) {
        String url = atws.shared.persistent.ColumnDataStore.instance().getUrl(key);
        // An empty stored URL falls back to defaultUrl; the callback is called once either way.
        callback.onResult(AppLog.isEmpty(url) ? defaultUrl : url);
    }

    public ContractDetailsController getContractDetails() {
        return contractDetails;
    }

    public LiveOrdersChartPage getOrderEditListener() {
        return orderEditListener;
    }

    public Runnable getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(Runnable action) {
        pendingAction = action;
    }

    public String getOrderMessage() {
        return controller.getDisplayedFunds();
    }

    /**
     * Refreshes Performance Details Web App subscription.
     */
    private boolean refreshPerformanceDetails() {
        // Returns true only when this call created the performance details subscription. It
        // returns false when there is no order, the security type is not allowed, the activity
        // model is missing, or the subscription already existed.
        OrderRecord mr = controller != null ? controller.getOrder() : null;

        if (mr != null && PerformanceDetailsWebAppSubscription.isAllowed(mr.getSecType())) {
            ActivityModel activityModel = mr.getActivityModel();
            if (activityModel == null) {
                return false;
            }
            boolean added = false;
            if (performanceDetails == null) {
                performanceDetails = new PerformanceDetailsWebAppSubscription();
                addSubscription(performanceDetails);
                added = true;
            }
            // The title is refreshed on every successful call, whether or not the subscription was
            // just created.
            performanceDetails.setTitle(activityModel.getId());
            // A new Handler is made on each successful call, tied to the calling thread's looper.
            handler2 = new Handler();
            return added;
        }
        return false;
    }

    /**
     * Refreshes Performance Details Web App data.
     */
    public void updatePerformanceDetails() {
        // Attaching and showing happen on first creation; a header inflated after the ticket
        // started is bound then.
        if (refreshPerformanceDetails()) {
            performanceDetails.activityResumed(activity());
            performanceDetails.setActive(true);
        } else if (performanceDetails != null && activity() != null && !performanceDetails.isGuiReady()) {
            // The header came after the ticket started: its page is bound now.
            performanceDetails.activityResumed(activity());
        }
    }

    public void setAutoAdjust(boolean autoAdjustable) {
        controller.setForceRefresh(autoAdjustable);
    }

    public void setSide(char side) {
        controller.setOrderSide(side);
        // A side change always restarts the controller.
        controller.restart();
    }

    public void setAllowEditing(boolean allow) {
        controller.setResumeOnStart(allow);
    }

    public void setAllowTransmit(boolean allow) {
        controller.setKeepAlive(allow);
    }

    public CancelOrderProcessor getOrderParams() {
        return controller.getOrderListener();
    }

    public OrderView getOrderView() {
        return controller.getOrderRules();
    }

    public ContractOrder getOrderRules() {
        return controller.getRules();
    }

    public OrderDetailsModel getOrderDetails() {
        return controller.getPriceCapPreset();
    }

    public boolean isOrderValid() {
        return controller.isOrdered();
    }

    public OrderModel getAccountListenable() {
        return controller.refreshRules();
    }

    public OrderModel getQuoteListenable() {
        return controller.getSecondaryPriceSubscription();
    }

    public boolean isOrderChanged() {
        return controller.isSubmitting();
    }

    boolean isNewOrder() {
        // The ticket counts as a new order while the controller's getAccountId gives no id.
        return controller.getAccountId() == null;
    }

    public void updateOrder() {
        controller.refreshForm();
    }

    public void setQuantity(double i) {
        controller.setPriceCapValue(i);
    }

    public void setPrimaryPriceListenable(OrderModel model) {
        controller.setPrimaryPriceSubscription(model);
    }

    /** The snapshot listener is set: the ticket is in snapshot mode, and the first snapshot is asked for. */
    public void setPriceListenable(OrderModel model) {
        controller.setSecondaryPriceSubscription(model);
        requestSnapshot();
    }

    public Long getSubmittedOrderId() {
        return controller.getAccountId();
    }

    void setSubmitEnabled(boolean enabled) {
        // With no attached activity, the call is dropped.
        if (activity() != null) {
            controller.setSubmitting(enabled);
        }
    }

    @Override
    protected void onRulesLoaded(Long conId, boolean permId) {
        controller.startRules(conId, permId);
        // The contract details controller is created on the first rules load when allowed; later
        // loads keep the existing one.
        ensureContractDetails(conId);
    }

    @Override
    protected void onOrderReady() {
        controller.setSubmitting(false);
        // the server answered (placed, or refused): the ticket's sliders go back to their start
        OrderEditActivity activity = activity();
        if (activity != null) {
            activity.resetSliders();
        }
    }

    @Override
    protected void requestRulesWithRefresh(Long orderRules, Long permIdOrConId, boolean isPermId) {
        controller.onRulesRequested(orderRules, permIdOrConId, isPermId);
    }

    @Override
    protected void requestRules(Long conid, Long permIdOrConId) {
        controller.refreshWithIds(conid, permIdOrConId);
    }

    public void setOrderEditListener(LiveOrdersChartPage chartPage) {
        orderEditListener = chartPage;
        // The chart page also becomes a child subscription of this one.
        addSubscription((BaseSubscription) chartPage);
    }

    @Override
    protected void onRulesFailed() {
        // The form is reset before it is refreshed.
        controller.resetForm();
        controller.refreshForm();
    }

    @Override
    public void close() {
        controller.close();
    }

    public void confirmTifConflict(OrderEntryDataHolder.TifAndConflictedOrderTypeHolder holder) {
        controller.setOrderPreviewInfo(holder);
    }

    public Dialog createDialog(OrderEntryDataHolder holder) {
        return controller.createConfirmDialog(holder);
    }

    public String getStatusText() {
        return controller.buildTifErrorMessage();
    }

    public void refreshPreview() {
        controller.requestOrderPreview();
    }

    public void updateRecord(OrderRecord record, char actionData, OrderAttachType type) {
        controller.requestRules(record, actionData, type);
    }

    @Override
    public void reset() {
        controller.reset();
    }

    public void clearOrderState() {
        controller.reload();
    }

    public void applyOrderDetails(OrderAttachType original, JSONObject o) {
        controller.requestSecondaryRules(original, o);
    }

    @Override
    protected void showOrderMessage(OrderMessageResponse rsp) {
        super.showOrderMessage(rsp);
        // The controller is told the preview failed after the base class has shown the message.
        controller.notifyPreviewFailed();
    }

    @Override
    public void showError(String error) {
        super.showError(error);
    }

    protected void attachOrderActivity(OrderEditActivity activity) {
        // A fresh provider on each attach, so the controller calls into the activity now attached
        // rather than an earlier one.
        controller.setView(new OrderEditProvider(activity));
        controller.onStart(activity);
        bindOrderTable(activity);
    }

    private void bindOrderTable(OrderEditActivity activity) {
        // The table is bound only when the activity has an adapter; unbindOrderTable checks the
        // same.
        if (activity.adapter() != null) {
            activity.bindTable();
        }
    }

    protected void detachOrderActivity(OrderEditActivity activity) {
        controller.onPause(activity);
        unbindOrderTable(activity);
    }

    private void unbindOrderTable(OrderEditActivity activity) {
        if (activity.adapter() != null) {
            activity.unbindTable();
        }
    }

    @Override
    public void setState(State state) {
        // When already subscribed, the form is reset before the base class takes the new state.
        if (isSubscribed()) {
            controller.resetForm();
        }
        super.setState(state);
    }

    @Override
    protected void startSubscription() {
        // Added here and removed in stopSubscription, so account changes are only seen while
        // subscribed.
        AccountManager.instance().addListener(accountsListener);
        showContractDetailsIfHidden();
        controller.refreshSubscription();
        AppLog.log("OrderSubscription subscribed", true);
    }

    @Override
    protected void stopSubscription() {
        // the ticket closes: in snapshot mode its quote session ends, as the other snapshot screens' do
        OrderRecord record = controller.getOrder();
        // Same condition as requestSnapshot: only a ticket in snapshot mode ends its snapshot.
        if (record != null && getQuoteListenable() != null) {
            Control.getInstance().requestSnapshotById(record.getConidExchange());
        }
        controller.onStop();
        hideContractDetails();
        AccountManager.instance().removeListener(accountsListener);
        AppLog.log("OrderSubscription unsubscribed", true);
    }

    /**
     * Reached through onActivityStop. It pauses the side panels, then calls the base class's
     * onActivityStop so its own stop still runs.
     */
    protected void stopOrderActivity(OrderEditActivity activity) {
        if (contractDetails != null) {
            contractDetails.stop();
        }

        if (performanceDetails != null) {
            performanceDetails.activityPaused(activity);
            performanceDetails.setActive(false);
        }

        super.onActivityStop(activity);
    }

    private void showContractDetailsIfHidden() {
        // Starts only a controller that exists and is not running, so repeated calls do not start
        // it twice.
        if (contractDetails != null && !contractDetails.isRunning()) {
            contractDetails.start();
        }
    }

    private void hideContractDetails() {
        if (contractDetails != null && contractDetails.isRunning()) {
            contractDetails.stop();
        }
    }

    void resumeActivity(OrderEditActivity activity) {
        showContractDetailsIfHidden();
        bindOrderTable(activity);
    }

    /**
     * Returns null when contract details are not allowed.
     */
    ContractDetailsController createContractDetails(Long conid) {
        ensureContractDetails(conid);
        return contractDetails;
    }

    private void ensureContractDetails(Long conid) {
        // Created at most once, and only when the read-only state allows contract details.
        if (Control.getInstance().getReadOnlyState().isContractDetailsAllowed() && contractDetails == null) {
            contractDetails = new ContractDetailsController(conid, new ArrayList<>(COLUMN_IDS)) {
                @Override
                protected String getPageId() { return "oe"; }
            };
            // The panel starts collapsed.
            contractDetails.getSettings().setExpanded(false);
        }
    }

    protected void triggerRefresh() {
        controller.refresh();
    }

    /** The price panel went to snapshots: the record's streamed prices stop, the snapshot listener takes its updates. */
    public void refreshOrderData() {
        controller.detachPrimaryPriceSubscription();
    }

    @Override
    public void hideHourglass() {
        // The controller learns of the failure before the base class hides the hourglass.
        controller.notifyPreviewFailed();
        super.hideHourglass();
    }

    public void scheduleQuantityChange(final char side, final int quantity) {
        // With no handler2, performance details were never set up and the change is ignored.
        if (handler2 != null) {
            // Stored at once, so a handshake that goes out before the delayed send carries it.
            performanceDetails.storeQuantity(side == 'S' ? quantity * -1 : quantity);
            // Cancels any task still waiting, so in a burst of changes within 500 ms only the last
            // is sent.
            handler2.removeCallbacks(pendingQuantityChange);

            pendingQuantityChange = new Runnable() {
                @Override
                public void run() {
                    // Rechecked when the task runs; a send failure is logged instead of reaching
                    // the handler's looper.
                    if (performanceDetails != null) {
                        try {
                            performanceDetails.setQuantity(side == 'S' ? quantity * -1 : quantity);
                        } catch (Exception e) {
                            AppLog.warning("Could not send quantityChange message to Performance Details: " + e);
                        }
                    }
                }
            };

            // The quantity is sent 500 ms after the last change.
            handler2.postDelayed(pendingQuantityChange, 500);
        }
    }

    public void createHandler(Account account) {
        // The controller switches account first, then the chart page; orderEditListener must have
        // been set by setOrderEditListener.
        controller.switchAccount(account);

        orderEditListener.setCurrentAccount(account);
    }

    public void reloadOrder() {
        controller.requestOrderPreview();
        controller.updateFunds();
    }

    public void refreshOrderRules() {
        controller.showPriceCapPreset();
    }

    public void applyOrderUpdate(OrderUpdate syncup) {
        // The update is saved, then sent with true; removeOrderUpdate sends with false and saves
        // nothing.
        controller.savePriceCapPreset(syncup);
        controller.sendPriceCapChange(syncup, true);
    }

    public void removeOrderUpdate(OrderUpdate syncup) {
        controller.sendPriceCapChange(syncup, false);
    }
}
