/*
 * Drives the live subscriptions behind an order ticket. It requests order rules either directly or
 * through a delayed task, attaches price models to the order record, subscribes to account funds
 * and account info, and listens for market data to refresh the form. The host calls onStart,
 * onPause and onStop: onStart wires the models to view listeners, onPause detaches them, and
 * onStop tears down subscriptions, rules updates, any pending preview and the rules task.
 * Secondary mode is chosen from the order record's type and takes updates through an order-status
 * subscription instead of the primary price model. It also handles price-cap presets, TIF conflict
 * confirmation and order previews, with OrderPreviewTask allowing one preview at a time.
 */
package atws.shared.activity.order;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import atws.shared.AppResources.StringKey;
import atws.shared.activity.alerts.AlertsUtility.MtaAlertCreator;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.WorkerThread;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;
import atws.shared.persistent.Preferences;
import atws.shared.activity.base.SubscriptionMgr;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.StringResultCallback;
import atws.shared.util.ViewUtils;

import app.control.Control;
import app.control.MarketDataUtils;
import app.control.OrderRecord;
import app.control.ResultProvider;

import account.Account;
import account.AccountManager;
import core.DelayedTask;

import messages.InvalidDataException;
import messages.fields.FieldKeys;

import orders.AccountDataListener;
import orders.AccountInfoListener;
import app.orders.CancelOrderProcessor;
import app.orders.ContractOrder;
import app.orders.OrderAttachType;
import app.orders.OrderError;
import app.orders.OrderRequest;
import app.orders.OrderStatus;
import orders.OrderType;
import app.orders.OrderView;
import orders.RulesWarning;
import orders.TifRestriction;
import app.orders.TifOrder;
import orders.preview.OrderPreview;
import orders.preview.PreviewHandler;
import orders.preview.PreviewListener;

import org.json.JSONException;
import org.json.JSONObject;

import columns.ColumnSpec;

import utils.AppLog;
import utils.DataNotifier;
import utils.ObjectList;

/**
 * Makes the subscriptions required for a live order.
 * Works either for order entry or, in secondary mode, for order preview/commit.
 */
public class OrderSubscriptionLogic extends OrderRulesController {

    /**
     * Used together with resumeOnStart in onStop to decide the second argument of removeListener;
     * set only through setForceRefresh.
     */
    private boolean forceRefresh;

    /**
     * Guards subscribeAccount and unsubscribeAccount, so at most one account subscription is open
     * until it is unsubscribed.
     */
    private boolean accountSubscribed = false;

    /**
     * Last account info key received for the requested account; onStart replays it into the view,
     * and an account info error resets it to null.
     */
    private String pendingKey = null;
    private OrderEntryForm view;
    /**
     * True while the subscription is being restarted.
     */
    private boolean restarting;

    /**
     * Atomic flag that is only read and written through isSubmitting and setSubmitting.
     */
    private final AtomicBoolean submitting = new AtomicBoolean(false);
    private BaseSubscription.Action refreshAction;
    private MtaAlertCreator reloadAction;
    /**
     * Holds the delayed rules request made when async presets are allowed; cancelRulesTask cancels
     * it before a new one is created and again in onStop.
     */
    private DelayedTask rulesTask;
    private final OrderPreviewTask previewTask;
    /**
     * Becomes true once onRulesLoaded has applied the rules to the view while the host still had
     * an activity.
     */
    private boolean ordered;
    /**
     * Must be set through setOrderPreviewInfo before buildTifErrorMessage or createConfirmDialog
     * runs, because both dereference it.
     */
    private OrderEntryDataHolder.TifAndConflictedOrderTypeHolder orderPreviewInfo;

    private final CancelOrderProcessor orderListener = new CancelOrderProcessor() {
        @Override
        public void onSuccess(OrderError error) {
            // On success the error's message carries the order key: a non-empty key is shown
            // through showError, otherwise the host message is cleared by passing null.
            final String orderKey = error.getMessage();
            final String msg = "requestCancelOrder OK: " + orderKey + ", failureList=" + error.getFailureList();

            if (AppLog.isDebug()) {
                AppLog.debug(msg);
            }

            if (AppLog.isNotEmpty(orderKey)) {
                host.showError(orderKey);
            } else {
                host.showMessage((BaseSubscription.Message) null);
            }
        }

        @Override
        public void onFailure(String reason) {
            AppLog.err("Order cancel failed: " + reason);
            host.showError(reason);
        }
    };

    public OrderSubscriptionLogic(OrderActivity<?> host,
                                  OrderEntryListener orderEntryListener,
                                  OrderEntryForm view,
                                  OrderRecord order,
                                  char orderSide,
                                  Boolean readOnly,
                                  String keyOverride,
                                  OrderType orderType,
                                  Double priceCapOverride) {
        // The superclass receives the view, host and order data; the fields set below are the ones
        // this class adds.
        super(view, host, orderEntryListener, order, orderSide, priceCapOverride, readOnly);

        this.host = host;
        this.view = view;
        refreshAction = this.host.new ProgressAction();
        reloadAction = new MtaAlertCreator(host);
        previewTask = new OrderPreviewTask();
        // In deferred-subscription mode priceCapSubscription becomes a progress action that
        // dismisses itself and calls subscribe on the worker thread; otherwise it stays null and
        // refreshSubscription subscribes directly.
        if (Control.getInstance().getReadOnlyState().isDeferredSubscription()) {
            priceCapSubscription = ((OrderActivity<Activity>) Objects.requireNonNull((OrderActivity) this.host)).new ProgressAction() {
                @Override
                protected void onExecute() {
                    WorkerThread.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            OrderSubscriptionLogic.this.host.dismiss(OrderSubscriptionLogic.this.priceCapSubscription);
                            OrderSubscriptionLogic.this.subscribe();
                        }
                    });
                }
            };
        }

        // Shared with showPriceCapPreset, whose callback checks whether this request action was
        // cancelled before using the result.
        pendingPriceCapRequest = this.host.new RequestAction();

        this.keyOverride = keyOverride;
        this.orderType = orderType;

        // The host is registered with SubscriptionMgr here, and again on every subscribe.
        SubscriptionMgr.instance().register(this.host);
    }

    /**
     * One listener instance is reused for every order-status subscription this class opens.
     */
    private OrderStateListener stateListener = new OrderStateListener();
    /** Refreshes the form when market data arrives, from subscribe until onStop. */
    private DataNotifier.Listener dataListener;

    /**
     * Returns the primary price model; it neither requests nor refreshes rules.
     */
    public OrderModel refreshRules() {
        return primaryPriceSubscription;
    }

    public OrderModel getSecondaryPriceSubscription() {
        return secondaryPriceSubscription;
    }

    public CancelOrderProcessor getOrderListener() {
        return orderListener;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public OrderView getOrderRules() {
        return orderRules;
    }

    public OrderDetailsModel getPriceCapPreset() {
        return priceCapPreset;
    }

    public boolean isSubmitting() {
        return submitting.get();
    }


    public void setPrimaryPriceSubscription(OrderModel primaryPriceSubscription) {
        this.primaryPriceSubscription = primaryPriceSubscription;
    }

    public void setSecondaryPriceSubscription(OrderModel secondaryPriceSubscription) {
        this.secondaryPriceSubscription = secondaryPriceSubscription;
    }

    public void setPriceCapValue(Double priceCapValue) {
        this.priceCapValue = priceCapValue;
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void setResumeOnStart(boolean resumeOnStart) {
        this.resumeOnStart = resumeOnStart;
    }

    public void setKeepAlive(boolean val) {
        keepAlive = val;
    }

    public void setSubmitting(boolean val) {
        submitting.set(val);
    }


    /**
     * For example, with useAvailableFunds true the form shows availableFunds; with it false it
     * shows buyingPower. Both start as empty strings.
     */
    public String getDisplayedFunds() {
        return useAvailableFunds ? availableFunds : buyingPower;
    }

    /**
     * Looks up the contract details record by the order's key; used for the secondary model and
     * for the check in subscribeOrderStatus.
     */
    private OrderRecord resolveOrder() {
        return getControl().getContractDetails(getOrder().getKey());
    }

    public void setView(OrderEntryForm view) {
        // The view must also implement OrderUpdateCallbacks, or this cast throws
        // ClassCastException.
        setCallbacks((OrderUpdateCallbacks) view);
        this.view = view;
    }

    /**
     * Builds the accounts the rules allow, picks one against the selected account, logs when the
     * pick differs, shows a dialog when the rules carry a warning message, then wraps everything
     * into a PresetOrderView.
     */
    private void processOrderRules() {

        final Account currentAccount = getControl().getSelectedAccount();
        final ContractOrder order = getRules();
        final List<Account> accounts = buildRules(order);
        final Account newAccount = pickAccount(accounts, currentAccount);
        if (!AppLog.areEqual(currentAccount, newAccount)) {
            AppLog.log(String.format("OrderSubscriptionLogic.processOrderRules: ignoring default account %s since is of range %s, selecting %s", currentAccount, accounts, newAccount), true);
        }

        RulesWarning warning = order.getWarning();
        if (warning != null && warning.getMessage() != null) {
            view.getActivity().showDialog(137);
        }

        orderRules = new OrderView.PresetOrderView(order, priceCapValue, getOrderSide(), isSecondary(), newAccount);
    }

    static List<Account> buildRules(ContractOrder order) {
        // Passes the rules' account types, or null when there are no rules.
        return AccountManager.getAccounts(113L, order != null ? order.getAccountTypes() : null);
    }

    static Account pickAccount(List<Account> rule, Account fallback) {
        // Example: rule [A, B] with fallback C gives A; any rule containing Account.ALL gives ALL;
        // a rule containing C, or an empty rule, keeps C.
        Account newAccount = fallback;
        if (!AppLog.isEmpty(rule)) {
            if (rule.contains(Account.ALL)) {
                newAccount = Account.ALL;
            } else if (!rule.contains(fallback)) {
                newAccount = rule.get(0);
            }
        }
        return newAccount;
    }

    @Override
    public void onRulesRequested(Long commitedOrderId, Long parentOrderId, boolean orderFound) {
        Long orderId = commitedOrderId;
        // Only when there is no account id and the parent id differs: for example, committed 12
        // with parent 10 starts rules from 10, while the view is still told about 12.
        if (getAccountId() == null && parentOrderId != null && !AppLog.areEqual(parentOrderId, orderId)) {
            AppLog.log("Status Subscription is starting with Parent ID=" + parentOrderId + " instead of Order ID=" + orderId, true);
            orderId = parentOrderId;
        }
        startRules(orderId, orderFound);
        // The view callback is posted to the UI thread and always receives the committed id, never
        // the parent id.
        host.postToUi(() -> view.onOrderIdChanged(commitedOrderId));
    }

    public void setOrderPreviewInfo(OrderEntryDataHolder.TifAndConflictedOrderTypeHolder orderPreviewInfo) {
        this.orderPreviewInfo = orderPreviewInfo;
    }

    @Override
    public void onStart(Activity activity) {

        // Secondary mode feeds the depth listener from the contract details record; primary mode
        // feeds the market data listener from the order record itself.
        if (isSecondaryMode()) {
            secondaryPriceSubscription.setListener(view.getDepth());
            secondaryPriceSubscription.updateFromRecord(resolveOrder());
        } else {
            primaryPriceSubscription.setListener(view.getMarketData());
            primaryPriceSubscription.updateFromRecord(getOrder());
            // a ticket that opened in snapshot mode (its record delayed already) has its snapshot model outside order-status
            // mode: the listener that onPause took comes back too
            if (secondaryPriceSubscription != null) {
                secondaryPriceSubscription.setListener(view.getDepth());
            }
        }
        // Funds text is restored before super.onStart, so it reflects the values kept from earlier
        // account data.
        view.setTextValue(getDisplayedFunds(), useAvailableFunds);
        super.onStart(activity);

        // Replays the last account info key so that a restarted view shows it without waiting for
        // a new response.
        String key = pendingKey;
        if (key != null) {
            view.setAccountInfo(key);
        }
    }

    @Override
    public void onPause(Activity activity) {
        // Detaching both models stops updates from reaching the view while paused; onStart
        // attaches them again.
        primaryPriceSubscription.setListener((RecordUpdateListener) null);
        OrderModel model = secondaryPriceSubscription;
        if (model != null) {
            model.setListener((RecordUpdateListener) null);
        }
        super.onPause(activity);
    }

    public void refreshSubscription() {
        // The order key is cancelled through Control first; the resubscribe then runs either
        // through the deferred action or directly.
        Control.getInstance().cancelOrder(getOrder().getKey());
        if (Control.getInstance().getReadOnlyState().isDeferredSubscription() && priceCapSubscription != null) {
            priceCapSubscription.execute();
        } else {
            subscribe();
        }
    }

    final void subscribe() {
        // Rules are requested only when none exist yet, synchronously unless async presets are
        // allowed.
        if (getRules() == null) {
            if (!getControl().getReadOnlyState().isAllowAsyncPresets()) {
                requestRules(getOrder(), getOrderSide(), getInitialAttachType());
            } else {
                // The previous delayed task is cancelled first, so at most one delayed rules
                // request is pending.
                cancelRulesTask();
                rulesTask = new DelayedTask("OrderSubscriptionLogic-OrdRules") {

                    // guards against running the rules request more than once
                    private final AtomicBoolean done = new AtomicBoolean();

                    @Override
                    protected void onRun() {
                        if (!done.getAndSet(true)) {
                            OrderSubscriptionLogic.this.requestRules(OrderSubscriptionLogic.this.getOrder(),
                                    OrderSubscriptionLogic.this.getOrderSide(), OrderSubscriptionLogic.this.getInitialAttachType());
                        }
                    }
                };
                rulesTask.start();
            }
        }
        if (isSecondaryMode()) {
            // the secondary mode subscribes to the order status regardless of resumeOnStart
            if (!restarting) {
                subscribeOrderStatus();
            }
        } else {
            // Primary mode attaches the primary price model to the order record instead of opening
            // an order-status subscription.
            getOrder().addListener(primaryPriceSubscription);
        }
        // The rules update is disabled when the rules carry no status or an inactive one; only an
        // active status, or one still to come, leaves it enabled.
        if (getRulesUpdate() != null && getRulesUpdate().getOrderData().hasData() &&
                ((orderRules.getOrderStatus() == null) || !OrderStatus.isActive((String) orderRules.getOrderStatus()))) {
            getRulesUpdate().stop();
        }

        // The account comes from the view; both the funds and the account subscriptions follow it.
        account = view.getAccount();
        subscribeAccountFunds(account);
        subscribeAccount(account);

        // A new listener replaces the stored one on each subscribe; onStop removes only the
        // listener currently stored.
        DataNotifier.getInstance().addListener(dataListener = new DataNotifier.Listener() {
            @Override
            public void onReceiveData() {
                view.refresh();
            }
        });

        SubscriptionMgr.instance().register(host);

        AppLog.log("OrderSubscription  subscribed", true);
    }

    private boolean isSecondaryMode() {
        // Decided from the order record's type on every call, so it follows any change to that
        // record.
        return MarketDataUtils.isSecondaryType(getOrder().getType());
    }

    /**
     * Moves the order from price updates on the primary model to an order-status subscription.
     */
    public void detachPrimaryPriceSubscription() {
        getOrder().removeListener(primaryPriceSubscription);
        subscribeOrderStatus();
    }

    public static boolean isExpiredRecord(OrderRecord record) {
        // True when the record's timestamp is later than the login start time; for example,
        // timestamp 500 with login start 400 gives true.
        return record.getTimestamp() > getControl().getLoginStartTime();
    }

    /**
     * Subscribes only when isExpiredRecord holds for the resolved record; it then marks the
     * listener pending, subscribes for order status, refreshes the view and returns true, and
     * otherwise returns false.
     */
    public boolean subscribeOrderStatus() {
        String orderKey = getOrder().getKey();
        final OrderRecord oldOrder = resolveOrder();
        if (isExpiredRecord(oldOrder)) {
            stateListener.markPending();
            Control.getInstance().subscribeOrder(orderKey, stateListener, MarketDataUtils.ORDER_STATUS);
            notifyOrderPending();
            return true;
        } else {
            return false;
        }
    }


    private void notifyOrderPending() {
        // Copies the view into a local so the null check and the refresh use the same reference.
        OrderEntryForm localView = view;
        if (localView != null) {
            localView.refresh();
        }
    }

    private OrderAttachType getInitialAttachType() {
        // INITIAL_LIMIT only when a price is set and orderType is LIMIT; for example, a null
        // orderType or an empty price gives INITIAL.
        return AppLog.isEmpty(getPrice()) || !OrderType.LIMIT.equals(orderType)
                ? OrderAttachType.INITIAL
                : OrderAttachType.INITIAL_LIMIT;
    }

    public void updateFunds() {
        view.setTextValue(getDisplayedFunds(), useAvailableFunds);
    }

    public void subscribeAccount(final Account account) {
        // Skipped for Account.ALL and whenever a subscription is already open.
        if (!accountSubscribed && !Account.ALL.equals(account)) {
            Control.getInstance().subscribeAccount(account, accountListener);
            accountSubscribed = true;
        }
    }

    public void clearPendingAccount() {
        unsubscribeAccount(account);
    }

    public void unsubscribeAccount(final Account account) {
        // Sends an account update for the given account and clears the flag; does nothing when no
        // subscription is open.
        if (accountSubscribed) {
            Control.getInstance().sendAccountUpdate(account);
            accountSubscribed = false;
        }
    }

    private AccountDataListener accountListener = new AccountDataListener() {

        @Override
        public void onAccountData(HashMap<String, String> values, String requestKey, Boolean useAF) {
            // A null request key is accepted; otherwise the key must match the current account's
            // id.
            if ((requestKey == null) || (account.getId().equals(requestKey))) {
                String newBuyingPower = values.get("BuyingPower");
                String newAvailableFunds = values.get("AvailableFunds");
                // A null useAF keeps the current choice, and empty values keep the old ones; for
                // example, values holding only BuyingPower "1000" update buying power alone.
                if (useAF != null) {
                    useAvailableFunds = useAF;
                }
                if (AppLog.isNotEmpty(newBuyingPower)) {
                    buyingPower = newBuyingPower;
                }
                if (AppLog.isNotEmpty(newAvailableFunds)) {
                    availableFunds = newAvailableFunds;
                }
                view.setTextValue(getDisplayedFunds(), useAvailableFunds);
            }
        }

        @Override
        public void onError(String requestKey) {
            // Clears both values and shows the text with the available-funds flag passed as false,
            // while the useAvailableFunds field keeps its value.
            buyingPower = "";
            availableFunds = "";
            view.setTextValue(getDisplayedFunds(), false);
        }


    };

    private void subscribeAccountFunds(Account account) {
        // The requested account is captured at call time, so responses whose request key names
        // another account are ignored.
        final Account requested = account;
        // keyOverride, when given, is used in place of the order key for the account info
        // request.
        Control.getInstance().subscribeAccountInfo(keyOverride != null ? keyOverride : getOrder().getKey(), account,
                new AccountInfoListener() {
                    @Override
                    public void onInfo(String key, String requestKey) {
                        if ((requestKey == null) || (requested.getId().equals(requestKey))) {
                            view.setAccountInfo(key);
                            pendingKey = key;
                        }
                    }

                    @Override
                    public void onError(String requestKey) {
                        view.setAccountInfo(null);
                        pendingKey = null;
                    }
                });
    }

    @Override
    public void onStop() {
        // Teardown order: error text, primary model, account, data listener, one-shot flags, rules
        // updates, preview, rules task, order status, account info, then the order itself.
        view.clearError();
        // The order is kept alive when keepAlive is set, or when both resumeOnStart and
        // forceRefresh are set.
        getOrder().removeListener(primaryPriceSubscription, keepAlive || (resumeOnStart && forceRefresh) );
        clearPendingAccount();
        DataNotifier.getInstance().removeListener(dataListener);

        // Both flags are reset here, so each applies to a single stop only.
        resumeOnStart = false;
        keepAlive = false;

        if (getRulesUpdate() != null) {
            getRulesUpdate().stop();
        }

        // Cancels any preview still in flight so its key is sent and cleared.
        previewTask.cancelPreview();
        cancelRulesTask();

        // The order-status subscription is kept while restarting so that subscribe does not open
        // it again.
        if (isSecondaryMode() && !restarting) {
            Control.getInstance().unsubscribeOrder(getOrder().getKey());
        }

        // Calls subscribeAccountInfo for the view's account with a null key and a null listener.
        Control.getInstance().subscribeAccountInfo(null, view.getAccount(), null);
        Control.getInstance().releaseOrder(getOrder().getKey());
        AppLog.log("OrderSubscription  unsubscribed", true);
    }

    private void cancelRulesTask() {
        if (rulesTask != null) {
            rulesTask.cancel();
            rulesTask = null;
        }
    }

    public void restart() {
        // The flag stays set through onStop and refreshSubscription; in deferred mode the posted
        // subscribe runs after it has been cleared.
        restarting = true;
        onStop();
        refreshSubscription();
        restarting = false;
    }

    @Override
    protected void onRulesUpdated(final ContractOrder order) {
        // A guarded view takes the new configuration in place; any other view is rebuilt through
        // processOrderRules.
        if ((orderRules instanceof OrderView.GuardedOrderView)) {
            ((OrderView.GuardedOrderView) orderRules).setConfig(order);
        } else {
            processOrderRules();
        }
    }

    @Override
    protected void onRulesLoaded(final ContractOrder order, final char orderSide) {
        final OrderActivity<?> localHost = host;
        // Rules are applied only while the host has an activity, and only then is ordered set.
        if (localHost.getActivity() != null) {
            view.applyKey(order, orderSide);
            ordered = true;
        }
    }

    @Override
    protected void onRulesCleared() {
        final OrderActivity<?> localHost = host;
        // Posted to the UI thread, with the activity checked when the runnable runs rather than
        // when it is posted.
        localHost.postToUi(new Runnable() {
            @Override
            public void run() {
                if (host.getActivity() != null) {
                    view.clearRules();
                }
            }
        });
    }

    @Override
    protected void onRulesStart() {
        // Builds the initial order view from the rules update and the current rules.
        orderRules = getRulesUpdate().createOrderView(getRules());
    }

    public void refresh() {
        refreshAction.execute();
    }

    public void reload() {
        reloadAction.execute();
    }

    public void refreshForm() {
        view.refresh();
    }

    public void resetForm() {
        view.clearFields();
    }

    public void switchAccount(Account newAccount) {
        // Account info is always resubscribed, but funds change only with the synthetic account
        // preference and a different account id; values are then reset to empty before new data
        // arrives.
        view.setAccountInfo("");
        subscribeAccountFunds(newAccount);
        if (Preferences.INSTANCE.isSyntheticAccount() && !newAccount.getId().equals(account.getId())) {
            clearPendingAccount();
            useAvailableFunds = false;
            buyingPower = "";
            availableFunds = "";
            view.setTextValue(getDisplayedFunds(), useAvailableFunds);
            account = newAccount;
            subscribeAccount(account);
        }
    }

    public void resubscribeAccountFunds() {
        subscribeAccountFunds(view.getAccount());
    }

    private OrderDetailsModel priceCapPreset;


    /**
     * A cached preset only clears the form; otherwise a progress request is shown, and a result
     * that was not cancelled is stored on the worker thread before the form is cleared.
     */
    public void showPriceCapPreset() {
        if (priceCapPreset != null) {
            view.clearForm();
        } else {
            try {
                pendingPriceCapRequest.execute();
                PriceCapGetPresetRequest request = new PriceCapGetPresetRequest(getOrder().getConid(), getOrderSide());
                Control.getInstance().sendRequest(request, new PriceCapGetPresetHandler(
                        new StringResultCallback<OrderDetailsModel>() {
                            @Override
                            public void onResult(final OrderDetailsModel preset) {
                                if (!pendingPriceCapRequest.isCancelled()) {
                                    host.dismiss(pendingPriceCapRequest);
                                    WorkerThread.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            priceCapPreset = preset;
                                            view.clearForm();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(String errorString) {
                                // On failure the progress is dismissed and priceCapPreset stays
                                // null, so the next call requests it again.
                                host.dismiss(pendingPriceCapRequest);
                            }
                        }
                ));
            } catch (JSONException ex) {
                // A request that cannot be built as JSON is logged and reported with a short
                // unknown-error toast.
                AppLog.err("Error creating PriceCapGetPresetRequest: " + ex.getMessage(), ex);
                Toast.makeText(AppHolder.instance().getContext(), StringKey.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void savePriceCapPreset(final OrderUpdate details) {
        try {
            // Saves the preset for this contract id and order side; its response goes to
            // PriceCapSavePresetHandler.
            PriceCapSavePresetRequest request = new PriceCapSavePresetRequest(details, getOrder().getConid(), getOrderSide());
            Control.getInstance().sendRequest(request, new PriceCapSavePresetHandler());
        } catch (JSONException ex) {
            AppLog.err("Error creating PriceCapSavePresetRequest: " + ex.getMessage(), ex);
            Toast.makeText(AppHolder.instance().getContext(), StringKey.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
        }
    }


    public void sendPriceCapChange(final OrderUpdate details, final boolean saveAsNew) {
        try {
            // The updated fields are put under FLDS, and the rules are requested again with a
            // price-cap change attach type; saveAsNew selects the variant that also saves.
            JSONObject stpAdhocAct = new JSONObject();

            stpAdhocAct.put("FLDS", PriceCapSavePresetRequest.toFields(details));
            requestRulesInternal(
                    getOrder(),
                    getOrderSide(),
                   saveAsNew
                            ? OrderAttachType.PRICE_CAP_CHANGE_AND_SAVE
                            : OrderAttachType.PRICE_CAP_CHANGE,
                    stpAdhocAct,
                    null);
        } catch (JSONException ex) {
            AppLog.err("Error creating PriceCapSavePresetRequest: " + ex.getMessage(), ex);
            Toast.makeText(AppHolder.instance().getContext(), StringKey.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    public String buildTifErrorMessage() {
        // The default order type is the first allowed type, or EMPTY when none is allowed; an
        // EMPTY current type is named from the resources.
        TifRestriction info = orderPreviewInfo.getRestriction();
        TifOrder tifType = info.getTif();
        ObjectList allowed = info.getAllowedOrderTypes();
        OrderType defaultOrderType = allowed.size() > 0
                ? (OrderType) allowed.get(0)
                : OrderType.EMPTY;
        OrderType currentType = orderPreviewInfo.getOrderType();
        String currentName = AppLog.areEqual(OrderType.EMPTY, currentType)
                ? ResourceStrings.getString(StringKey.EMPTY_ORDER_TYPE)
                : currentType.getDisplayName();

        // Format arguments, in order: TIF code, TIF name, current type code, current type name,
        // default type code.
        return String.format(
                ResourceStrings.getString(StringKey.TIF_IS_NOT_PERMITTED_FOR_ORDER_TYPE),
                tifType.getCode(), tifType.getName(), currentType.getCode(),
                currentName, defaultOrderType.getCode());
    }

    public Dialog createConfirmDialog(final OrderEntryDataHolder dataHolder) {
        // Both answers report back to the data holder with the current preview info and a flag
        // telling which one was chosen.
        Activity context = view.getActivity();
        Runnable onYes = new Runnable() {
            @Override
            public void run() {
                dataHolder.onTifConflictResolved(orderPreviewInfo, true);
            }
        };
        Runnable onNo = new Runnable() {
            @Override
            public void run() {
                dataHolder.onTifConflictResolved(orderPreviewInfo, false);
            }
        };
        String confirmationText = buildTifErrorMessage();
        return ViewUtils.createYesNoDialog(context, confirmationText, StringKey.YES, StringKey.NO, onYes, onNo);
    }

    public void requestOrderPreview() {
        final OrderView rules = getOrderRules();
        Object status = null;
        if (rules != null && rules.getOrderStatusDescription() != null) {
            status = rules.getOrderStatusDescription();
        }

        // A preview is sent only when there are no rules, or the rules carry a status that is not
        // active; rules with a null status are ignored as well.
        if (rules != null && (status == null || OrderStatus.isActive(status.toString()))) {
            AppLog.log(String.format("OrderSubscriptionLogic ignored to request Order preview since order status is '%s'", status), true);
        } else {
            previewTask.execute();
        }
    }

    public void notifyPreviewFailed() {
        // An empty response clears the preview shown in the view.
        view.setPreviewData(new OrderPreview.OrderPreviewResponse());
    }

    private OrderView orderRules;

    private Double priceCapValue;

    private OrderModel primaryPriceSubscription;
    private OrderModel secondaryPriceSubscription;

    private boolean useAvailableFunds;
    private boolean resumeOnStart;
    private boolean keepAlive;

    private Account account;
    private String buyingPower = "";
    private String availableFunds = "";

    private final String keyOverride;
    private final OrderType orderType;
    /**
     * Also used by the inner classes to show errors and to build their progress and background
     * actions.
     */
    final OrderActivity<?> host;

    private BaseSubscription.RequestAction pendingPriceCapRequest;
    BaseSubscription.Action priceCapSubscription;

    private class OrderStateListener implements ResultProvider {

        /**
         * When set, the next order record update notifies the view that the order is pending.
         */
        private boolean markPending;

        @Override
        public ColumnSpec getRequest() {
            // Columns come from the secondary model, or an empty ColumnSpec when there is none.
            return secondaryPriceSubscription == null ? new ColumnSpec() : secondaryPriceSubscription.getColumns();
        }

        @Override
        public void onEvent(OrderRecord record) {
            // The pending notification fires once, on the first record after markPending.
            if (markPending) {
                markPending = false;
                notifyOrderPending();
            }

            if (secondaryPriceSubscription != null) {
                secondaryPriceSubscription.updateFromRecord(record);
            }
        }

        void markPending() {
            markPending = true;
        }
    }

    /**
     * Ensures that only one preview request is in progress at a time.
     */
    private class OrderPreviewTask extends BaseSubscription.BackgroundTask {

        /**
         * Non-empty while a preview is in flight; cleared on a response, a failure, a failed send
         * or a cancel.
         */
        private String previewKey;
        private final Object lock = new Object();

        OrderPreviewTask() {
            // Calls the host's BackgroundTask constructor with true.
            OrderSubscriptionLogic.this.host.super(true);
        }

        @Override
        protected void process() {

            synchronized (lock) {
                // Returns early while another preview key is in flight.
                if (!AppLog.isEmpty(previewKey)) {
                    AppLog.log(String.format("OrderPreview request was ignored since previews [%s] already in progress.", previewKey), true);
                    return;
                }
            }

            OrderRequest order;
            try {
                // An invalid form shows the error, clears the preview and ends the task without
                // sending anything.
                order = view.buildOrder(false);
            } catch (InvalidDataException ex) {
                host.showError(ex.getMessage());
                view.setPreviewData(new OrderPreview.OrderPreviewResponse());
                AppLog.err(String.format("OrderPreview request failed due '%s'", ex.getMessage()), ex);
                return;
            }

            OrderPreview preview = new OrderPreview();
            order.fillPreview(preview);
            // The key is read from the preview after the order has filled it, so it identifies
            // this request.
            previewKey = FieldKeys.ID.get(preview);
            // An empty result from requestPreview means the request was not sent, so the key and
            // the preview are cleared.
            if (AppLog.isEmpty(Control.getInstance()
                    .requestPreview(preview, new PreviewHandler(new PreviewListener() {
                        @Override
                        public void onResponse(OrderPreview.OrderPreviewResponse response) {
                            if (Control.isDemoMode()) {
                                AppLog.log("OrderPreview data:" + (response != null ? response.toString() : "null"), true);
                            }
                            view.setPreviewData(response);
                            // Errors are joined with newlines; for example, ["a", "b"] is shown as
                            // "a\nb".
                            List<String> errors = response.getErrors();
                            if (!errors.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                for (String el : errors) {
                                    if (sb.length() > 0) {
                                        sb.append("\n");
                                    }
                                    sb.append(el);
                                }
                                host.showError(sb.toString());
                            }
                            synchronized (lock) {
                                previewKey = null;
                            }
                        }

                        @Override
                        public void onFailure(String errorString) {
                            host.showError(errorString);
                            synchronized (lock) {
                                previewKey = null;
                            }
                            AppLog.err(String.format("OrderPreview request failed due '%s'", errorString));
                        }

                        @Override
                        public void onStatus(String status) {
                            // A status is handled as a failure, after which the preview is
                            // cleared.
                            onFailure(status);
                            notifyPreviewFailed();
                        }
                    }))
            )) {
                synchronized (lock) {
                    previewKey = null;
                }
                view.setPreviewData(new OrderPreview.OrderPreviewResponse());
                AppLog.log("OrderPreview request failed to send, probably not connected yet.", true);
            }
        }

        private void cancelPreview() {
            synchronized (lock) {
                if (AppLog.isNotEmpty(previewKey)) {
                    // The in-flight key is sent as a raw message before being cleared; onStop
                    // calls this method.
                    getControl().sendRawMessage(previewKey);
                }
                previewKey = null;
            }
        }
    }
}
