/*
 * Drives the post-trade screen for a single order. The constructor reads the order id,
 * conid-exchange, side and contract data from the launch Bundle. It then builds a live-orders
 * subscription filtered down to that order, an optional calendar, and the chart that serves as the
 * lifecycle handler. onDataStart starts live orders and the snapshot helper, requests order rules,
 * attaches an OrderModel to the contract record and refreshes the chart; onDataStop undoes each of
 * these. The attached fragment is cast to both order-view callbacks and the record update
 * listener. Cancel results arrive through the processor callbacks and surface as errors.
 */
package atws.activity.orders;

import columns.ColumnIds;
import columns.ColumnSpec;

import app.control.Control;
import app.control.OrderRecord;

import app.orders.CancelOrderProcessor;
import app.orders.ContractOrder;
import app.orders.OrderError;
import app.orders.RulesCallback;
import app.orders.OrderStatus;
import app.orders.OrderView;

import android.app.Activity;
import android.os.Bundle;

import utils.AppLog;
import utils.ContractPredicate;

import atws.activity.base.ActivityListener;
import atws.activity.calendar.CalendarController;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.activity.base.ActivityBase;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.activity.extras.ActivityExtras;
import atws.shared.activity.liveorders.LiveOrdersSubscription;
import atws.shared.activity.order.OrderEntryListener;
import atws.shared.activity.order.OrderViewCallbacks;
import atws.shared.activity.order.SnapshotControl;
import atws.shared.app.AccountInfo;
import atws.shared.model.OrderModel;
import atws.shared.model.RecordUpdateListener;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ContractFilters;

import data.orders.filter.OrderFilterRequest;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import messages.MessageBlock;
import messages.fields.FieldKeys;

import model.ActivityModel;
import contract.ContractInfo;

public class PostTradeExperienceSubscription extends DelegatingActivityController<PostTradeExperienceActivity, ActivityModel, OrderRecord> implements CancelOrderProcessor, OrderEntryListener {

    /**
     * Null until the rules callback fires; getOrderData passes it on as it is, null or not.
     */
    private ContractOrder orderRules;
    private OrderViewCallbacks mainOrder;
    private OrderModel dataSubscription;
    private String subscriptionId;
    private OrderRecord contractRecord;

    private AlertsUtility.MtaAlertCreator alertCreator;

    /**
     * Long.MAX_VALUE when there are no extras or the key is absent.
     */
    private final long orderId;

    private final SnapshotControl liveOrderHelper;
    private final ActivityModel conidExchange;

    /**
     * 'B' only when extras are null; with extras but no key, Bundle.getChar returns the zero char.
     */
    private final char orderSide;

    private final LiveOrdersSubscription liveOrders;

    /**
     * Set in onListenerAdded. If onDataStart runs first, the OrderModel is built with whatever
     * value this holds and is pointed at the fragment once the listener arrives.
     */
    private RecordUpdateListener fragment;

    private ContractInfo underlying;

    private final CalendarController calendar;

    private final ActivityBase.ErrorAction errorNotifier = new ActivityBase.ErrorAction();
    private final ActivityBase.ProgressAction loader = new ActivityBase.ProgressAction();

    private final RulesCallback orderRulesListener = new RulesCallback() {
        @Override
        public void onRules(final ContractOrder contractOrder) {
            // Stored right away so getOrderData can use it. The view refresh is posted for later,
            // and mainOrder is checked because no listener may be attached yet.
            orderRules = contractOrder;
            AccountInfo.post(
                    new Runnable() {
                        public void run() {
                            if (mainOrder != null) {
                                mainOrder.updateMainOrderFromOrderData();
                            }
                        }
                    });
        }

        @Override
        public void onFail(String errorMessage) {
            AppLog.error("PostTradeExperienceSubscription.IOrderRulesProcessor failed:" + errorMessage);
        }
    };

    private final ContractPredicate<MessageBlock> orderFilter = new ContractPredicate<MessageBlock>() {

        // Maps a conid string to the matching order id string. It is only added to and lives as
        // long as this subscription.
        private Map<String, String> cache = new Hashtable<>();

        @Override
        public boolean accept(MessageBlock data) {
            return matches(data);
        }

        public boolean matches(MessageBlock record) {
            Long localRecordConId = FieldKeys.CONID.get(record);
            // Fast path: accept when both the CONID field and the ORDER_ID field equal orderId.
            if (AppLog.areEqual(localRecordConId, orderId) && AppLog.areEqual(FieldKeys.ORDER_ID.get(record), Long.toString(orderId)))
                return true;

            String localOrderIdStr = Long.toString(orderId);

            // an update without an order id falls back to the one cached for its conid
            String orderIdStr = FieldKeys.ORDER_ID.get(record);
            // Example with orderId 77: an update for conid 123 carrying order id "77" is accepted
            // and caches "123" → "77". A later update for conid 123 with no order id picks up "77"
            // from the cache and is accepted too. A non-matching id is never cached.
            String keyStr = Long.toString(localRecordConId);
            if (orderIdStr == null) {
                orderIdStr = cache.get(keyStr);
            } else if (AppLog.areEqual(orderIdStr, localOrderIdStr)) {
                cache.put(keyStr, orderIdStr);
            }
            return AppLog.areEqual(orderIdStr, localOrderIdStr);
        }
    };

    /**
     * Used for the OrderModel attached to the contract record, while the shorter basicColumns
     * below drive the live-orders subscription.
     */
    private static final ColumnSpec fullColumns = new ColumnSpec(
            ColumnIds.SYMBOL,
            ColumnIds.SIDE,
            ColumnIds.QUANTITY,
            ColumnIds.PRICE,
            ColumnIds.STATUS,
            ColumnIds.FILLED,
            ColumnIds.AVG_PRICE,
            ColumnIds.BID,
            ColumnIds.ASK,
            ColumnIds.LAST,
            ColumnIds.CHANGE
    );

    private static final ColumnSpec basicColumns = new ColumnSpec(
            ColumnIds.SYMBOL,
            ColumnIds.SIDE,
            ColumnIds.QUANTITY,
            ColumnIds.PRICE,
            ColumnIds.STATUS,
            ColumnIds.FILLED,
            ColumnIds.AVG_PRICE
    );

    PostTradeExperienceSubscription(PostTradeExperienceActivity activity, Bundle extras) {
        super(activity.createSubscriptionKey());
        orderId = extras != null ? extras.getLong("atws.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;
        liveOrderHelper = new SnapshotControl(this, orderId);
        final String exchangeStr = extras != null ? extras.getString("atws.activity.conidExchange", null) : null;
        conidExchange = new ActivityModel(exchangeStr);
        orderSide = extras != null ? extras.getChar("atws.act.contractdetails.orderSide") : 'B';
        // Anonymous subclass that adds extra flag bits to the base subscription flags, routes
        // errors to showError and uses its own prefix and empty message.
        liveOrders = new LiveOrdersSubscription(conidExchange, basicColumns.getIds(), null) {
            @Override
            protected long getSubscriptionFlags() {
                return super.getSubscriptionFlags() | 0x1800000L;
            }

            @Override
            public void onError(String error) {
                showError(error);
            }

            public String getEmptyMessage() {
                return ResourceStrings.getString(R.string.NO_ORDERS);
            }

            @Override
            protected String getSubscriptionPrefix() {
                return "oe";
            }
        };
        // The filter narrows the order stream to this one order; snapshot and updates are both
        // enabled, so the current state arrives first and changes follow.
        OrderFilterRequest snapshotRequest = liveOrders.getRequest();
        snapshotRequest.setFilter(orderFilter);
        snapshotRequest.enableSnapshot(true);
        snapshotRequest.enableUpdates(true);

        ActivityExtras activityExtras = null;
        if (extras != null) {
            activityExtras = (ActivityExtras) extras.getParcelable("atws.contractdetails.data");
        }
        String underSecType = null;
        // The sec type comes from the parcelable extras first and falls back to the plain string
        // key when that is empty.
        if (activityExtras != null) {
            underSecType = activityExtras.getSecType();
        }
        if (AppLog.isEmptyText(underSecType)) {
            underSecType = extras != null ? extras.getString("atws.activity.underlying.secType") : null;
        }
        underlying = ContractInfo.fromKey(underSecType);
        // Without parcelable extras, the record is looked up by the conid-exchange string; it may
        // still be null, and later steps check for that.
        contractRecord = activityExtras != null ? activityExtras.record() : Control.getInstance().findContractByConid(exchangeStr);
        // The chart shows live orders only for plain contracts. onDataStart subscribes the chart
        // under the same condition.
        if (ContractFilters.isPlainContract(underlying)) {
            getChart().setLiveOrdersModel(liveOrders.getModel());
        }
        // The calendar is left null for restricted read-only sessions or accounts not allowed for
        // the underlying, and every use below checks for null.
        if (Control.getInstance().getReadOnlyState().isRestricted() || !ContractFilters.isAllowedForAccount(underlying)) {
            calendar = null;
        } else {
            // Its key is this subscription's key with ".calendar" appended, and its activity
            // attach is forwarded to this controller.
            calendar = new CalendarController(new SubscriptionKey(getSubscriptionKey() + ".calendar"), true) {
                @Override
                protected void onAttachActivity(Activity activity) {
                    PostTradeExperienceSubscription.this.attachActivity(activity);
                }
            };
            addSubscription(calendar);
            calendar.setConidExchange(conidExchange.getConidExchange());
        }
        SubscriptionKeys.register(this);
    }

    /**
     * Builds a new view on each call, so isCancellable builds two.
     */
    public OrderView getOrderData() {
        return liveOrderHelper.createOrderView(orderRules);
    }

    public ContractOrder getOrderRules() {
        return orderRules;
    }

    public OrderRecord getContractRecord() {
        return contractRecord;
    }

    public ContractInfo getUnderlying() {
        return underlying;
    }

    public ActivityModel getConidExchange() {
        return conidExchange;
    }

    /**
     * The cast holds because createHandler returns createChart's result.
     */
    public PostTradeExperienceChart getChart() {
        return (PostTradeExperienceChart) super.getHandler();
    }

    @Override
    protected ActivityLifecycleHandler createHandler() {
        return createChart();
    }

    public void requestRefresh() {
        // Created on first refresh and reused after that.
        if (alertCreator == null) {
            alertCreator = new AlertsUtility.MtaAlertCreator(this);
        }
        alertCreator.perform();
    }

    @Override
    protected void onListenerAdded(ActivityListener activityListener) {
        super.onListenerAdded(activityListener);
        // The listener must be both OrderViewCallbacks and PostTradeExperienceFragment; anything
        // else throws ClassCastException here.
        mainOrder = (OrderViewCallbacks) activityListener;
        liveOrderHelper.setCallbacks(mainOrder);
        fragment = (PostTradeExperienceFragment) activityListener;
        // Covers the case where onDataStart has already built the model with an older listener
        // value.
        if (dataSubscription != null) {
            dataSubscription.setListener(fragment);
        }
        if (calendar != null) {
            calendar.setVisible(true);
        }
        getChart().onListenerAdded(activityListener);
    }

    protected PostTradeExperienceChart createChart() {
        return new PostTradeExperienceChart(this);
    }

    protected void activityAttached(Activity activity) {
        onActivityAttached((PostTradeExperienceActivity) activity);
    }

    protected void activityDetached(Activity activity) {
        onActivityDetached((PostTradeExperienceActivity) activity);
    }

    protected void onActivityAttached(PostTradeExperienceActivity activity) {
    }

    protected void onActivityDetached(PostTradeExperienceActivity activity) {
    }

    /**
     * This starts everything that onDataStop later stops. subscriptionId is kept so
     * onDataStop can send it back.
     */
    @Override
    protected void onDataStart() {
        super.onDataStart();
        //
        // Live orders
        //
        startLiveOrders();
        // Live orders are started before the snapshot helper; both are stopped again in
        // onDataStop.
        liveOrderHelper.start(true);
        //
        // Order subscription data
        //
        subscriptionId = Control.getInstance().requestOrderRules(conidExchange.getConidExchange(), orderSide, null, orderRulesListener, null, false);
        // Built only once and only when a contract record exists; onDataStop clears it so a later
        // start builds a new one.
        if (dataSubscription == null && contractRecord != null) {
            dataSubscription = new OrderModel(fragment, fullColumns, null);
            contractRecord.addListener(dataSubscription);
        }
        if (calendar != null) {
            calendar.setVisible(true);
        }
        // This matches the constructor, which gives the chart the live-orders model under the same
        // plain-contract condition.
        if (ContractFilters.isPlainContract(underlying)) {
            PostTradeExperienceChart chart = getChart();
            if (chart != null) {
                OrderRecord contractRecord = getContractRecord();
                chart.setRecord(conidExchange, contractRecord);
                chart.onDataRefresh();
            }
        }
    }

    @Override
    protected void onDataStop() {
        //
        // Live orders
        //
        liveOrderHelper.stop();
        //
        // Order subscription data
        //
        if (dataSubscription != null && contractRecord != null) {
            // The listener is detached before market data is requested again and the model is
            // dropped. A later onDataStart then builds a fresh one.
            contractRecord.removeListener(dataSubscription);
            Control.getInstance().requestAllMarketData();
            if (dataSubscription != null) {
                dataSubscription.setListener((RecordUpdateListener) null);
                dataSubscription = null;
            }
        }
        stopLiveOrders();
        PostTradeExperienceChart chart = getChart();
        if (chart != null) {
            chart.onDataStop();
        }
        // Sent last, after local listeners, live orders and the chart are stopped.
        Control.getInstance().sendRawMessage(subscriptionId);
    }

    /**
     * Requires a logged-in session, a valid order view and an active status; notNull keeps a
     * missing status from reaching isActive as null.
     */
    boolean isCancellable() {
        return Control.getInstance().isLoggedIn() &&
                getOrderData().isValid() &&
                OrderStatus.isActive(AppLog.notNull(getOrderData().getStatus()));
    }

    /**
     * Detaching a fragment hides the calendar; adding a listener shows it again.
     */
    @Override
    protected void onListenerRemoved(ActivityListener l) {
        super.onListenerRemoved(l);
        if (calendar != null) {
            calendar.removeListener(l);
            calendar.setVisible(false);
        }
    }

    /**
     * The isRunning checks make repeated start and stop calls do nothing.
     */
    private void startLiveOrders() {
        if (liveOrders != null && !liveOrders.isRunning()) {
            liveOrders.start();
        }
    }

    private void stopLiveOrders() {
        if (liveOrders != null && liveOrders.isRunning()) {
            liveOrders.stop();
        }
    }

    /**
     * Orders are not submitted from this screen; the listener method is a no-op.
     */
    @Override
    public void submitOrder(Hashtable orderParams, Long timestamp, Long messageId,
                            String requestId) {
        // nop
    }

    @Override
    public void showError(String error) {
        errorNotifier.show(error);
    }

    /**
     * close runs the progress action and reset dismisses it, so the two are used as a pair.
     */
    @Override
    public void close() {
        loader.execute();
    }

    @Override
    public void reset() {
        dismiss(loader);
    }

    @Override
    public void onFailure(String message) {
        AppLog.error("PostTradeExperienceSubscription:Order cancel failed: " + message);
        showError(message);
    }

    @Override
    public void onSuccess(OrderError errorInfo) {
        // A non-empty message is shown as an error even though the request succeeded; an empty one
        // just dismisses the current dialog. The failure list is only logged, and only in debug
        // builds.
        String id = errorInfo.getMessage();
        String message = "PostTradeExperienceSubscription:requestCancelOrder OK: " + id + ", failureList=" +
                errorInfo.getFailureList();
        if (AppLog.isDebug()) {
            AppLog.debug(message);
        }
        if (AppLog.isNotEmptyText(id)) {
            showError(id);
        } else {
            dismiss(null);
        }
    }

    /**
     * Safe to call when the calendar was never created; the null check makes it a no-op.
     */
    public void hideCalendar() {
        if (calendar != null) {
            calendar.setVisible(false);
        }
    }
}
