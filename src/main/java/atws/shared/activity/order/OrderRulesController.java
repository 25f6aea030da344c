/*
 * Requests order rules for one order record through Control and keeps the latest result as the
 * current rules. A request first activates one of two hourglasses, initial or secondary, then
 * sends the conid-exchange, the side, the built parameters and the columns. The answer is passed
 * to the worker thread and then to the activity thread. There it is ignored if the side or
 * contract changed, and otherwise it is merged into the current rules or replaces them.
 * refreshForAsync closes the hourglass once rules exist and the order data subscription, if
 * started, has data. startRules creates that SnapshotControl once, and refreshWithIds runs a
 * background state that calls onRulesRequested.
 */
package atws.shared.activity.order;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.control.Control;
import app.control.OrderRecord;
import app.orders.ContractOrder;
import app.orders.OrderAttachType;
import app.orders.OrderRulesHolder;
import app.orders.RulesCallback;
import app.orders.SettingsSync;
import atws.shared.activity.base.ActivityBase;
import atws.shared.app.WorkerThread;
import columns.ColumnIds;
import columns.ColumnSpec;
import contract.ContractInfo;
import utils.AppLog;

/**
 * Handles order rules logic for controllers.
 * Supports secondary order rules.
 */
public class OrderRulesController {

    /**
     * Four rule columns, requested only for security types that map to EXTENDED_COLUMNS_TYPE.
     */
    private static final ColumnSpec defaultColumns = new ColumnSpec(
            ColumnIds.FIRST_RULE_COLUMN,
            ColumnIds.SECOND_RULE_COLUMN,
            ColumnIds.THIRD_RULE_COLUMN,
            ColumnIds.FOURTH_RULE_COLUMN
    );

    /**
     * Currently opened order.
     */
    private final OrderRecord orderRecord;
    /**
     * Order side the rules are requested for.
     */
    private char orderSide;
    /**
     * The latest received non-secondary order rules.
     */
    private ContractOrder rules;

    /**
     * Limit price.
     */
    private final Double price;
    /**
     * Passed with the rules request; also asks for the extra "CLS" field.
     */
    private final boolean secondary;

    /**
     * Order rules Snapshot data and notifications.
     */
    private SnapshotControl rulesUpdate;

    /**
     * Account id used for the rules subscription.
     */
    private Long accountId;
    /**
     * Table update listener.
     */
    private final OrderEntryListener listener;

    private final OrderActivity<?> orderActivity;

    /**
     * Id of the pending rules request, if any.
     */
    private String requestId;

    /**
     * Used only to pass on the account id when it is a UrlFactory.
     */
    private OrderUpdateCallbacks urlFactory;

    /**
     * Kept so that a subscription made later by startRules gets the same callbacks.
     */
    private OrderUpdateCallbacks callbacks;

    /**
     * Columns requested with the rules.
     */
    private ColumnSpec columns;

    /*
     * Hourglass displayed when the initial rules are requested.
     */
    private final ActivityBase.ProgressState initialRules;

    /*
     * Hourglass displayed when the secondary/attached order rules are requested.
     */
    private final ActivityBase.ProgressState secondaryRules;

    /*
     * Used to refresh the rules once account and order ids are known.
     */
    private OrderRulesRefresh rulesRefresh;

    public OrderRecord getOrder() {
        return orderRecord;
    }

    public ContractOrder getRules() {
        return rules;
    }

    public Double getPrice() {
        return price;
    }

    public boolean isSecondary() {
        return secondary;
    }

    public char getOrderSide() {
        return orderSide;
    }

    public SnapshotControl getRulesUpdate() {
        return rulesUpdate;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setUrlFactory(OrderUpdateCallbacks urlFactory) {
        this.urlFactory = urlFactory;
    }

    public void setOrderSide(char orderSide) {
        this.orderSide = orderSide;
    }

    /** The form the order status updates go to, also those of a status subscription that startRules makes later. */
    public void setCallbacks(OrderUpdateCallbacks callbacks) {
        this.callbacks = callbacks;
        if (rulesUpdate != null) {
            rulesUpdate.setCallbacks(callbacks);
        }
    }

    protected static Control getControl() {
        return Control.getInstance();
    }

    public OrderRulesController(
            OrderUpdateCallbacks urlFactory,
            final OrderActivity<?> orderActivity,
            OrderEntryListener listener,
            OrderRecord orderRecord,
            char orderSide,
            Double price,
            boolean secondary) {

        setUrlFactory(urlFactory);
        this.orderActivity = orderActivity;
        this.listener = listener;

        this.orderRecord = orderRecord;
        this.orderSide = orderSide;
        this.price = price;
        this.secondary = secondary;
        // Other security types send an empty column spec, and secondary requests send null
        // columns.
        columns = ContractInfo.EXTENDED_COLUMNS_TYPE.equals(ContractInfo.fromKey(orderRecord.getSecType())) ? defaultColumns : new ColumnSpec();

        initialRules = orderActivity.new ProgressState(false, null);
        boolean autoCloseHourglass = orderActivity.shouldShowHourglass();
        // The initial hourglass is built with false and no runnable. The secondary one takes
        // shouldShowHourglass and a runnable that deactivates it and refreshes the state.
        secondaryRules = orderActivity.new ProgressState(
                autoCloseHourglass,
                new Runnable() {
                    @Override
                    public void run() {
                        // After deactivation, onRules drops the pending secondary response, since
                        // it checks that this hourglass is still active.
                        OrderRulesController.this.secondaryRules.deactivate();
                        orderActivity.refreshState();
                    }
                });
        rulesRefresh = new OrderRulesRefresh();
    }

    public void requestSecondaryRules(OrderAttachType requestType, JSONObject presets) {
        // Non-secondary types and missing presets are logged and dropped before any hourglass is
        // activated. The request reuses the stored order and side and sends no columns.
        if (!OrderAttachType.isSecondary(requestType)) {
            AppLog.error("OrderSubscription invalid non secondary request type! " + requestType, new Exception());
            return;
        }
        if (presets == null) {
            AppLog.error("OrderSubscription null secondary presets JSON! ", new Exception());
            return;
        }
        requestRulesInternal(getOrder(), getOrderSide(), requestType, presets, null);
    }

    public void requestRules(OrderRecord orderRecord, char orderSide, OrderAttachType requestType) {
        // Primary requests send the columns chosen in the constructor and no presets.
        requestRulesInternal(orderRecord, orderSide, requestType, null, columns);
    }

    void requestRulesInternal(
            final OrderRecord orderRec,
            final char orderSide,
            final OrderAttachType requestType,
            JSONObject presets,
            ColumnSpec columns) {
        // A null type returns before any hourglass is activated or any message is sent.
        if (requestType == null) {
            AppLog.severe("Order rules request type is null! Cannot request order rules.");
            return;
        }
        final String conidEx = orderRec.getConidExchange();
        AppLog.log("Requesting rules for conidEx=" + conidEx, true);

        // The hourglass is activated before the request is sent, so it stays up while the answer
        // is awaited.
        refreshFor(requestType);

        getControl().sendRawMessage(requestId);
        // The request id is kept until a success or failure arrives, or until onStop.
        requestId = getControl().requestOrderRules(conidEx, orderSide, buildRulesParams(requestType, presets), new RulesCallback() {
            @Override
            public void onRules(final ContractOrder success) {
                // Two hops, first onto the worker thread and then onto the activity, so the rule
                // fields change on the activity thread.
                WorkerThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        orderActivity.postToActivity(new Runnable() {
                            @Override
                            public void run() {
                                success.setRequestType(requestType);

                                requestId = null;

                                AppLog.log("RequestRules OK. conidEx=" + conidEx + "; Response: " + success, true);

                                if (OrderAttachType.isSecondary(requestType) && !secondaryRules.isActive()) {
                                    // user has closed the hourglass: ignore the secondary order rules response
                                    AppLog.warning("Ignoring Secondary Order Rules response as user has closed hourglass state.");
                                    return;
                                }

                                // Settings are stored for the requested contract even when the
                                // response no longer matches the screen.
                                SettingsSync.store(conidEx, success);

                                // only apply the response if it still matches the shown side and contract
                                if (orderSide == OrderRulesController.this.orderSide &&
                                        conidEx.equals(getOrder().getConidExchange())) {

                                    if (rules != null) {
                                        rules.setRequestType(requestType);
                                    }

                                    // In the merge cases the current rules object is kept and the
                                    // response is folded into its holder, which may be null when
                                    // no rules exist yet; onRulesUpdated does not run for them.
                                    if (OrderAttachType.needsTypedMerge(requestType)) {
                                        OrderRulesHolder rulesHolder = rules == null ? null : rules.getRulesHolder();
                                        OrderRulesHolder.mergeForType(requestType, rulesHolder, success.getRulesHolder());

                                    } else if (OrderAttachType.ORDER_TYPE_CHANGE == requestType) {
                                        OrderRulesHolder rulesHolder = rules == null ? null : rules.getRulesHolder();
                                        OrderRulesHolder.merge(rulesHolder, success.getRulesHolder());

                                    } else if (OrderAttachType.needsMerge(requestType) && rules != null) {
                                        OrderRulesHolder rulesHolder = rules == null ? null : rules.getRulesHolder();
                                        OrderRulesHolder.merge(rulesHolder, success.getRulesHolder());
                                    } else {
                                        // For INITIAL_LIMIT, the given limit price is written into
                                        // the new holder before it replaces the rules.
                                        if (OrderAttachType.INITIAL_LIMIT.equals(requestType) && !AppLog.isEmpty(price)) {
                                            OrderRulesHolder.applyLimitPrice(success.getRulesHolder(), price);
                                        }

                                        rules = success;
                                        onRulesUpdated(success);
                                    }

                                    // Called in every matching case so the hourglass of this
                                    // request type closes once data is present; onRulesLoaded then
                                    // receives the current rules.
                                    refreshForAsync(requestType);

                                    onRulesLoaded(rules, OrderRulesController.this.orderSide);
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFail(String reason) {
                // Unlike onRules, this runs directly on the callback's thread.
                requestId = null;

                AppLog.warning("RequestRules FAIL. conidEx=" + conidEx + "; Reason: " + reason);
                onRulesCleared();

                // A secondary request, or one made with a known account, shows a plain error;
                // otherwise the message goes with the base's finishAction.
                if (OrderAttachType.isSecondary(requestType) || OrderRulesController.this.accountId != null) {
                    orderActivity.showError(reason);
                } else {
                    orderActivity.showMessageWithDefault(reason);
                }
            }
        }, columns, secondary);
    }

    /**
     * Adds FG to the passed presets object, or to a new one, and returns it; a JSONException is
     * logged and null is returned.
     */
    private JSONObject buildRulesParams(OrderAttachType requestType, JSONObject presets) {

        try {
            if (presets == null) {
                presets = new JSONObject();
            }
            JSONArray array = new JSONArray();
            // Example: a secondary controller asking for secondary rules while the current rules
            // are extended sends FG = ["JPS", "CLS", "SCN", "SBR", "BR"], while a primary request
            // from a non-secondary controller sends ["JPS"].
            array.put("JPS");
            if (secondary) {
                array.put("CLS");
            }
            if (OrderAttachType.isSecondary(requestType)) {
                array.put("SCN");
                array.put("SBR");
                ContractOrder rules = getRules();
                if (rules != null && rules.getRulesHolder() != null && rules.getRulesHolder().isExtended()) {
                    array.put("BR");
                }
            }

            presets.put("FG", array);
            return presets;
        } catch (JSONException e) {
            AppLog.error(e.getMessage(), e);
        }
        return null;
    }

    public void requestInitialRules() {
        // Only activates the initial hourglass; no request is sent.
        refreshFor(OrderAttachType.INITIAL);
    }

    protected void refreshFor(OrderAttachType requestType) {
        // Every non-secondary type, INITIAL included, uses the initial hourglass.
        if (!OrderAttachType.isSecondary(requestType)) {
            initialRules.activate();
        } else {
            secondaryRules.activate();
        }
    }

    public void requestInitialRulesAsync() {
        refreshForAsync(OrderAttachType.INITIAL);
    }

    protected void refreshForAsync(final OrderAttachType requestType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // If the rules or the data are still missing, nothing closes, and the hourglass
                // stays up until a later call finds both.
                if (getRules() != null &&
                        (rulesUpdate == null || rulesUpdate.getOrderData().hasData())) {
                    if (!OrderAttachType.isSecondary(requestType)) {
                        orderActivity.closeWith(initialRules);
                    } else {
                        orderActivity.closeWith(secondaryRules);
                    }
                    orderActivity.refreshState();
                }
            }
        };

        WorkerThread worker = WorkerThread.getInstance();
        // Without a worker thread the task is dropped.
        if (worker != null) {
            worker.post(task);
        }
    }

    /**
     * Subscribe to order rules updates.
     */
    public void startRules(Long accountId, boolean forceUpdate) {
        // Runs only once; later calls keep the first account id and subscription.
        if (rulesUpdate == null) {
            this.accountId = accountId;
            rulesUpdate = new SnapshotControl(listener, this.accountId);
            if (callbacks != null) {
                rulesUpdate.setCallbacks(callbacks);
            }

            // The posted task forces another start later from the activity thread, in addition to
            // the immediate start below.
            orderActivity.postToActivity(() -> refreshRules());
            onRulesStart();

            if (orderActivity.isRunning()) {
                // Existing data forces the update, so false becomes true when data is present.
                forceUpdate |= rulesUpdate.getOrderData().hasData();
                rulesUpdate.start(forceUpdate);
            }
        }
    }

    private void refreshRules() {
        rulesUpdate.start(true);
    }

    public void onStart(Activity controller) {
        if (getRulesUpdate() != null) {
            getRulesUpdate().start(true);
        }
    }

    public void onPause(Activity controller) {
        if (getRulesUpdate() != null) {
            getRulesUpdate().stop();
        }
    }

    protected void onStop() {
        // The pending request id is passed to sendRawMessage, as before each new request, and then
        // forgotten.
        Control.getInstance().sendRawMessage(requestId);
        requestId = null;

    }

    public void refreshWithIds(Long accountId, Long orderId) {
        // Both ids are stored before activate, so execute sees them.
        rulesRefresh.setAccountId(accountId);
        rulesRefresh.setOrderId(orderId);
        rulesRefresh.activate();
    }


    /** The order's status came again: the hourglass of the initial rules closes once they are there. */
    public void reset() {
        requestInitialRulesAsync();
    }

    /** The status subscription started: the hourglass of the initial rules closes. */
    public void close() {
        orderActivity.closeWith(initialRules);
    }

    protected void onRulesLoaded(ContractOrder rules, char side) {}

    public void onRulesRequested(Long accountId, Long orderId, boolean refresh) {}

    protected void onRulesUpdated(ContractOrder rules) {}

    protected void onRulesCleared() {}

    protected void onRulesStart() {}

    /**
     * Requests the rules for the stored account and order ids once it is executed.
     */
    private class OrderRulesRefresh extends ActivityBase.BackgroundState {
        private Long accountId;
        private Long orderId;

        OrderRulesRefresh() {
            // BackgroundState is an inner class of the activity base, so orderActivity becomes its
            // enclosing instance.
            orderActivity.super(false);
        }

        private void setAccountId(Long accountId) {
            this.accountId = accountId;
        }

        private void setOrderId(Long orderId) {
            this.orderId = orderId;
        }

        @Override
        public void start() {
            // Does nothing when no activity is attached.
            if (orderActivity.getActivity() != null) {
                if (urlFactory instanceof UrlFactory) {
                    ((UrlFactory) urlFactory).setAccountId(getAccountId());
                }
                // When order data is already present the state closes; otherwise the initial
                // hourglass is activated.
                if (getRulesUpdate() != null && getRulesUpdate().getOrderData().hasData()) {
                    orderActivity.closeWith(this);
                } else {
                    requestInitialRules();
                }
            }
        }

        @Override
        protected void execute() {
            // Passes the stored ids, with refresh set to true.
            onRulesRequested(accountId, orderId, true);
        }

        public void cleanup() {}
    }

}
