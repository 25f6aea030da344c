/*
 * Runs the order-rules work behind an exit-strategy screen for one order record. It passes every
 * loaded rules result to the presenter and feeds the record's data, live or snapshot, into an
 * OrderModel. The constructor binds the record to the presenter's chart handler and refreshes it
 * at once. subscribe/unsubscribe wrap the data lifecycle and attach/detach wrap the activity
 * lifecycle. In snapshot mode the record is fetched from Control once and cached instead of being
 * listened to, and convertToSnapshot moves a live controller into that mode. Bracket (secondary)
 * rule requests are built either from a held position or from the parent order's status.
 */
package atws.activity.orders;

import app.orders.OrderRulesHolder;
import app.orders.ContractOrder;
import app.orders.OrderAttachType;
import app.orders.OrderData;
import orders.OrderType;
import app.orders.OrderRoute;

import android.app.Activity;

import utils.LocaleConfig;
import utils.AppLog;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityController;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.order.AttachedOrderBuilder;
import atws.shared.activity.order.OrderRulesController;
import atws.shared.activity.order.SnapshotControl;
import atws.shared.activity.order.OrderUpdateCallbacks;
import atws.shared.model.OrderModel;

import app.control.Control;
import app.control.MarketDataUtils;
import app.control.PriceFormatter;
import app.control.OrderRecord;

public class ExitStrategyOrderController extends OrderRulesController {
    /**
     * Must be set through setOrderModel before attach or convertToSnapshot, because both call
     * methods on it directly.
     */
    private OrderModel orderModel;
    /**
     * Starts from the record's type through MarketDataUtils.isSnapshot; once convertToSnapshot
     * sets it, nothing here clears it.
     */
    private boolean snapshotMode;
    private final OrderUpdateCallbacks pageView;
    /**
     * Snapshot record for the symbol, filled lazily by loadOrderForSnapshot or eagerly by
     * convertToSnapshot; it stays null while the controller is live.
     */
    private OrderRecord cachedOrder;
    private final ExitStrategyPresenter exitStrategyPresenter;
    private final DelegatingActivityController activityHolder;


    public OrderModel getOrderModel() {
        return orderModel;
    }


    public void setOrderModel(OrderModel m) {
        orderModel = m;
    }


    /**
     * The handler is cast to ChartSubscription, so a handler of any other type throws
     * ClassCastException here.
     */
    public ChartSubscription<?> getActivityHolder() {
        return (ChartSubscription<?>) activityHolder.getHandler();
    }


    private String getOrderSymbol() {
        return getOrder().getConidExchange();
    }


    /**
     * The presenter is passed to super in two roles and stored both as presenter and as holder.
     * getActivityHolder is used before the constructor returns, so the presenter's handler must
     * already exist.
     */
    ExitStrategyOrderController(OrderUpdateCallbacks pageView, ExitStrategyPresenter activityHolder, OrderRecord order, char ordCode) {
        super(pageView, activityHolder, activityHolder, order, ordCode, null, false);
        this.exitStrategyPresenter = activityHolder;
        this.snapshotMode = MarketDataUtils.isSnapshot(order.getType());
        this.pageView = pageView;
        this.activityHolder = activityHolder;
        getActivityHolder().setRecord(order.getActivityModel(), order);
        getActivityHolder().onDataRefresh();
    }


    /** The orders were placed (the submit's reply named the order): the screen learns it on the UI thread. */
    @Override
    public void onRulesRequested(Long accountId, Long orderId, boolean refresh) {
        BaseSubscription.postToUi(() -> pageView.onOrderIdChanged(orderId));
    }


    public char getAction() {
        return getOrderSide();
    }


    /**
     * Primary and secondary rules both arrive here; the presenter tells them apart by attach type,
     * and the action argument is not used.
     */
    @Override
    protected void onRulesLoaded(ContractOrder rules, char action) {
        exitStrategyPresenter.onContractRulesLoaded(rules);
    }


    /**
     * Builds bracket rules for a held position that has no parent order. The quantity is the
     * absolute position, so a position of "-200" gives 200, and a position that does not parse
     * gives 0. The order type name is LIMIT, the price comes from
     * AttachedOrderBuilder.defaultPrice and the route is the default.
     */
    void requestSecondaryRulesForPosition(ContractOrder rules) {
        AppLog.log("requestSecondaryRules for position", true);

        PriceFormatter pf = rules.getPriceFormatter();
        OrderAttachType orderType = OrderAttachType.ATTACH_BRACKET;
        final OrderRecord order = getOrder();
        Double orderSize = LocaleConfig.parseDouble(order.position());
        double orderSizeValue = Math.abs(orderSize == null ? 0 : orderSize.doubleValue());
        String accountName = OrderType.LIMIT.getName();

        String price = AttachedOrderBuilder.defaultPrice(order, rules);

        String destination = OrderRoute.DEFAULT.getName();
        requestSecondaryRules(orderType,
                OrderRulesHolder.create(pf, orderType, false, orderSizeValue, null, null,
                        accountName, price, null, null,
                        null, null, destination, false, null, null, null, null));
    }


    void requestSecondaryRules(OrderData status, ContractOrder orderRules) {
        AppLog.log("requestSecondaryRules orderStatusRecord=" + status, true);
        PriceFormatter pf = orderRules.getPriceFormatter();
        OrderAttachType orderType = OrderAttachType.ATTACH_BRACKET;
        OrderType orderKind = OrderType.fromCode(status.getOrderType());
        // -1 for a stop-limit parent, 0 for any other type. The flag chooses which price string
        // becomes the limit price below.
        int typeFlag = -(orderKind == OrderType.STOP_LIMIT ? 1 : 0);
        String accountName = orderKind.getName();

        Number size = status.getSize();
        boolean manEntry = status.isManualEntryRequired();

        // When manual entry is required the size goes into the second size slot and the first slot
        // is null; otherwise it is the reverse.
        Number roundedSize = manEntry ? null : size;
        Number unhiddenSize = manEntry ? size : null;
        Double displaySize = status.getDisplay();
        String limitPriceStr = status.getStopLimitPrice();
        String avgFillPriceStr = status.getLimitPrice();

        // A STOP_LIMIT parent (flag -1) uses its stop-limit price string, and any other type uses
        // its limit price string.
        Double limitPrice = pf.toDouble(typeFlag == 0 ? avgFillPriceStr : limitPriceStr);
        Double stopPrice = pf.toDouble(status.getStopPrice());
        Double offsetAmount = status.getTrailingAmount();
        Double trailStopPrice = status.getTrailStopPrice();

        String destination = OrderRoute.DEFAULT.getName();
        boolean sOutsideRth = false;
        String trailStopUnit = status.getTrailingAmountUnit();
        requestSecondaryRules(orderType,
                OrderRulesHolder.create(pf, orderType, false, roundedSize, unhiddenSize, displaySize, accountName, limitPrice, stopPrice, stopPrice, offsetAmount,
                        trailStopPrice, destination, sOutsideRth, trailStopUnit, null, null, null));
    }


    public void requestInitialRules() {
        // Requests the initial rules for the order record
        requestRules(getOrder(), getAction(), OrderAttachType.INITIAL);
    }


    /**
     * In snapshot mode it requests a snapshot instead of listening to the live record. The rules
     * update, when there is one, is started in both modes.
     */
    public void subscribe() {
        if (snapshotMode) {
            saveSnapshot();
        } else {
            getOrder().addListener(orderModel);
        }

        SnapshotControl sc = getRulesUpdate();
        if (sc != null) {
            sc.start(false);
        }
    }


    /**
     * Undoes subscribe in the same mode split. onStop runs last, after the listener or snapshot
     * and the rules update have been stopped.
     */
    public void unsubscribe() {
        if (snapshotMode) {
            Control.getInstance().requestSnapshotById(getOrderSymbol());
        } else {
            getOrder().removeListener(orderModel, true);
        }

        SnapshotControl sc = getRulesUpdate();
        if (sc != null) {
            sc.stop();
        }
        onStop();
    }


    /**
     * onStart runs first. The model then reports to the activity, and the record is pushed into
     * the model only when the holder already has an activity.
     */
    public void attach(Activity activity) {
        onStart(activity);
        orderModel.setListener((ExitStrategyActivity) activity);
        if (activityHolder.activity() != null) {
            if (snapshotMode) {
                ((ExitStrategyActivity) activity).updateSnapshotButton();
            }

            orderModel.updateFromRecord(getOrderInterface());
        }
    }


    /**
     * In snapshot mode this returns the cached snapshot record rather than the live order.
     */
    public OrderRecord getOrderInterface() {
        return snapshotMode ? loadOrderForSnapshot() : getOrder();
    }


    /**
     * Fetched on the first call only; later calls return the same record until convertToSnapshot
     * replaces it.
     */
    private OrderRecord loadOrderForSnapshot() {
        if (cachedOrder == null) {
            cachedOrder = Control.getInstance().getSnapshotRecord(getOrderSymbol());
        }
        return cachedOrder;
    }


    /**
     * Clears the model's listener after onPause so no updates reach the detached activity.
     */
    public void detach(Activity activity) {
        onPause(activity);
        orderModel.setListener(null);
    }


    /**
     * Requests a snapshot delivered to the order model, then refreshes the activity's snapshot
     * button. It expects the page's activity to be an ExitStrategyActivity.
     */
    void saveSnapshot() {
        Control.getInstance().requestSnapshot(getOrderSymbol(), orderModel, MarketDataUtils.SNAPSHOT);
        ((ExitStrategyActivity) pageView.getActivity()).updateSnapshotButton();
    }


    /**
     * Does nothing if already in snapshot mode. The live listener is removed before the mode
     * flips, and the model is filled from the fetched snapshot before a fresh snapshot is
     * requested.
     */
    void convertToSnapshot() {
        if (!snapshotMode) {
            getOrder().removeListener(orderModel);
            snapshotMode = true;
            cachedOrder = Control.getInstance().getSnapshotRecord(getOrderSymbol());
            orderModel.updateFromRecord(cachedOrder);
            saveSnapshot();
        }
    }
}
