/*
 * Presents an exit-strategy screen that attaches a profit-taker and a stop-loss to an existing
 * parent order (non-zero server id) or to an open position (id 0). The constructor builds the
 * controller and applies stored rules for the contract. On data start it subscribes and asks for
 * the primary rules; their arrival leads to a bracket (secondary) rules request built from the
 * parent order or the position. Secondary rules fill the two AttachedOrderBuilder fields, after
 * which syncAll pushes prices to the chart page, requests missing probabilities and notifies the
 * activity on its UI thread. submit turns the parent data and the selected legs into one
 * OrderRequest.
 */
package atws.activity.orders;

import app.orders.ContractOrder;
import app.orders.OrderAttachType;
import app.orders.OrderPreset;
import app.orders.OrderRequest;
import app.orders.OrderRulesHolder;
import orders.OrderType;
import app.orders.OrderRoute;
import app.orders.SettingsSync;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import utils.LocaleConfig;
import utils.AppLog;

import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.ActivityLifecycleHandler;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.order.AttachedOrderBuilder;
import atws.shared.activity.order.OrderActivity;
import atws.shared.activity.order.OrderEntryListener;
import atws.shared.activity.order.OrderData;
import control.OrderSide;
import atws.shared.activity.order.OrderUpdateCallbacks;
import atws.shared.chart.ChartTraderModel;
import atws.shared.model.OrderModel;
import atws.shared.resources.ResourceStrings;

import app.chart.PriceProbability;
import app.chart.ProbabilityListener;
import app.control.Control;
import columns.ColumnIds;
import app.control.OffsetValue;
import app.control.OrderRecord;
import app.control.PriceFormatter;

import model.ActivityModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Exit strategy presenter.
 * This presenter coordinates work of other classes:
 * Calls activity if necessary.
 * Loads/Saves information from order process.
 */
public class ExitStrategyPresenter extends OrderActivity<ExitStrategyActivity> implements OrderEntryListener {
    /**
     * Zero means a position: orderData then becomes an ExitStrategyOrderData and no rules
     * subscription is started.
     */
    private final long serverId;
    private final OrderRecord order;
    private ChartSubscription<ExitStrategyActivity> pageHolder;
    /**
     * Captured from the first rules update and never replaced afterwards. It stays null for a
     * position.
     */
    private app.orders.OrderData parentOrder;
    /**
     * For a position it is the synthetic ExitStrategyOrderData. For an order it stays null until
     * the first rules update, then it is the same object as parentOrder.
     */
    private OrderData orderData;

    /**
     * The constructor flag is true for the profit-taker builder and false for the stop-loss
     * builder.
     */
    private AttachedOrderBuilder profitTakerField = new AttachedOrderBuilder(true);
    private AttachedOrderBuilder stopLossField = new AttachedOrderBuilder(false);
    /**
     * Primary rules, possibly taken from SettingsSync at construction. Its price formatter is used
     * by submit, getPriceValue and the probability requests.
     */
    private ContractOrder reqOrderRules;
    /**
     * Bracket rules; isRulesLoaded is true only when this and reqOrderRules are both set.
     */
    private ContractOrder secondaryOrderRules;
    private final ExitStrategyOrderController m_ps;
    private final ActivityUpdateHandler orderUpdateHandler = new ActivityUpdateHandler();
    private final ActivityMessageNotifier messageNotifier = new ActivityMessageNotifier();


    @Override
    protected void bindActivity(ExitStrategyActivity activity) {
        onActivityBound((ExitStrategyActivity) activity);
    }


    @Override
    protected void unbindActivity(ExitStrategyActivity activity) {
        onActivityUnbound((ExitStrategyActivity) activity);
    }


    /**
     * Order matters: the controller is built before stored rules are applied, and applyOrderRules
     * reads the chart page, which exists only after createHandler has set pageHolder. Only an
     * existing order (id != 0) starts a rules subscription.
     */
    ExitStrategyPresenter(long id, char ordCode, OrderRecord record) {
        super(SubscriptionKeys.EXIT_STRATEGY);
        this.order = record;
        this.serverId = id;

        if (id == 0) {
            orderData = new ExitStrategyOrderData(ordCode);
        }
        m_ps = new ExitStrategyOrderController(createOrderCallbacks(), this, record, ordCode);
        reqOrderRules = SettingsSync.stored(record.getConidExchange());
        if (reqOrderRules != null) {
            applyOrderRules();
        }
        if (id != 0) {
            m_ps.startRules(id, false);
        }
        SubscriptionKeys.register(this);
    }

    public OrderRecord getOrder() {
        return order;
    }


    public OrderModel getOrderModel() {
        return m_ps.getOrderModel();
    }


    public ContractOrder getOrderRules() {
        return reqOrderRules;
    }


    app.orders.OrderData getParentOrder() {
        return parentOrder;
    }


    OrderData getOrderDataSource() {
        return orderData;
    }


    AttachedOrderBuilder getProfitTakerField() {
        return profitTakerField;
    }


    AttachedOrderBuilder getStopLossField() {
        return stopLossField;
    }


    public void setOrderModel(OrderModel m) {
        m_ps.setOrderModel(m);
    }


    public ChartSubscription<ExitStrategyActivity> getPageHolder() {
        return pageHolder;
    }


    ChartTraderModel getPage() {
        return pageHolder.getChartView();
    }


    /**
     * Each bound activity gets a fresh set of these callbacks. findViewById always returns null
     * here.
     */
    private OrderUpdateCallbacks createOrderCallbacks() {
        return new OrderUpdateCallbacks() {

            @Override
            public void orderRequestFailed(String tag) {
                AppLog.error("orderRequestFailed reason=" + tag);
            }

            @Override
            public void onOrderIdChanged(Long orderId) {
                ExitStrategyActivity activity = (ExitStrategyActivity) getBoundActivity();
                if (activity != null) {
                    activity.onOrderSubmitted();
                }
            }

            @Override
            public Activity getActivity() {
                return getBoundActivity();
            }

            @Override
            public <T extends View> T findViewById(int id) {
                return null;
            }

            // The first update captures the parent order and, if primary rules are already known,
            // requests bracket rules from its status. If the primary rules arrive later,
            // onOrderRulesLoaded sees the parentOrder and makes that request itself, so a skip
            // here is not lost.
            @Override
            public void updateMainOrderFromOrderData() {
                app.orders.OrderData status = m_ps.getRulesUpdate().getOrderData();
                if (parentOrder == null) {
                    parentOrder = status;
                    orderData = parentOrder;
                    if (reqOrderRules != null) {
                        m_ps.requestSecondaryRules(status, reqOrderRules);
                    } else {
                        AppLog.error("orderRules not yet loaded - skipped requestSecondaryRules");
                    }
                }

                getPage().setParentOrder(parentOrder);
                ExitStrategyActivity exitStrategyActivity = (ExitStrategyActivity) getBoundActivity();
                if (exitStrategyActivity != null) {
                    exitStrategyActivity.onParentOrderUpdated();
                }
                // The filled message waits until both rule sets are loaded.
                if (isRulesLoaded()) {
                    showFilledMessage();
                }

            }
        };
    }


    boolean isRulesLoaded() {
        return reqOrderRules != null && secondaryOrderRules != null;
    }


    private void showFilledMessage() {
        // Exact string match, so any other status, including null, shows nothing.
        if ("Filled".equals(parentOrder.getOrderStatus())) {
            messageNotifier.showMessage(ResourceStrings.getString(R.string.ORDER_HAS_BEEN_FILLED), 1);
        }
    }


    /**
     * Keeps the loader as pageHolder; getPage and every chart update depend on it.
     */
    @Override
    protected ActivityLifecycleHandler<ExitStrategyActivity, ActivityModel, OrderRecord> createHandler() {
        pageHolder = new ExitStrategyChartLoader(this);
        return pageHolder;
    }


    /**
     * Stored rules are replayed through onOrderRulesLoaded instead of being requested again, and
     * that call still asks for bracket rules if they are missing.
     */
    @Override
    protected void onDataStart() {
        super.onDataStart();
        m_ps.subscribe();
        if (reqOrderRules == null) {
            m_ps.requestInitialRules();
        } else {
            onOrderRulesLoaded(reqOrderRules);
        }
    }


    /**
     * The controller stops its listeners and rules update before the base data stop runs.
     */
    @Override
    protected void onDataStop() {
        m_ps.unsubscribe();
        super.onDataStop();
    }


    /**
     * Runs the base binding first, then swaps in callbacks that point at this activity before
     * attaching the controller.
     */
    protected void onActivityBound(ExitStrategyActivity activity) {
        super.bindActivity(activity);
        m_ps.setCallbacks(createOrderCallbacks());
        m_ps.attach(activity);
        activity.onParentOrderLoaded();
    }


    protected void onActivityUnbound(ExitStrategyActivity activity) {
        m_ps.detach(activity);
        super.unbindActivity(activity);
    }


    AttachedOrderBuilder getPriceField(boolean isProfitTaker) {
        return isProfitTaker ? profitTakerField : stopLossField;
    }


    /**
     * Does nothing while orderData is null, which happens for an order whose parent status has not
     * arrived yet.
     */
    void refreshPriceFields() {
        if (orderData != null) {
            ArrayList<AttachedOrderBuilder> fields = new ArrayList<AttachedOrderBuilder>();
            profitTakerField.addTo(fields);
            stopLossField.addTo(fields);
            getPage().syncFromExitTool(fields, orderData);
        }
    }


    /**
     * Fills in attached order prices that are still empty and notifies the activity about probability changes.
     */
    public void onRecordChanged() {
        if (getPage().onEstimatedRangeChanged()) {
            ExitStrategyActivity activity = (ExitStrategyActivity) getBoundActivity();
            if (activity != null) {
                activity.onPriceProbabilityLoaded();
            }
        }
        // Both checks run separately rather than in one short-circuit expression, because each may
        // initialize its own field. syncAll runs only when a price that was empty has just been
        // filled.
        boolean profitTakerDefined = isPriceDefined(profitTakerField);
        boolean stopLossDefined = isPriceDefined(stopLossField);
        if (profitTakerDefined || stopLossDefined) {
            AppLog.log("onRecordChanged definedProfitTakerPrice=" + profitTakerDefined + "; definedStopLossPrice=" + stopLossDefined + "  =>  syncAll()", true);
            syncAll();
        }
    }


    /**
     * Returns true only when the price was empty, bracket rules exist and init has just filled it.
     * A price that was already set gives false, so a later record change does not re-sync it.
     */
    private boolean isPriceDefined(AttachedOrderBuilder pf) {
        if (AppLog.isEmpty(pf.getPrice()) && secondaryOrderRules != null) {
            pf.init(secondaryOrderRules, order, orderData);
            return !AppLog.isEmpty(pf.getPrice());
        }
        return false;
    }


    /**
     * Bracket (secondary) rules and primary rules come through the same controller callback and
     * are split by attach type.
     */
    void onContractRulesLoaded(ContractOrder contractOrder) {
        if (OrderAttachType.isSecondary(contractOrder.getAttachType())) {
            onSecondaryRulesLoaded(contractOrder);
        } else {
            onOrderRulesLoaded(contractOrder);
        }
    }


    /**
     * The preset checks only log; the fields are initialized and synced even when the presets are
     * missing or invalid.
     */
    private void onSecondaryRulesLoaded(ContractOrder contractOrder) {
        AppLog.log("onSecondaryOrderRulesLoaded: " + contractOrder, true);
        this.secondaryOrderRules = contractOrder;
        OrderRulesHolder orderRulesHolder = contractOrder.getRulesHolder();
        OrderPreset defaultPreset = orderRulesHolder == null ? null : orderRulesHolder.getDefaultOrderPreset();
        OrderPreset profitTaker = defaultPreset == null ? null : defaultPreset.getProfitTaker();
        OrderPreset stopLoss = defaultPreset == null ? null : defaultPreset.getStopLoss();

        if (profitTaker != null && stopLoss != null) {
            Double profitLimitPrice = profitTaker.getPrice();
            Double stopLossStopPrice = stopLoss.getTrigger();

            AppLog.log(" profitTakerLimitPrice=" + profitLimitPrice + "; stopLossStopPrice=" + stopLossStopPrice, true);

            if (OffsetValue.isInvalid(profitLimitPrice) || OffsetValue.isInvalid(stopLossStopPrice)) {
                AppLog.error("invalid profitTakerLimitPrice=" + profitLimitPrice + " or stopLossStopPrice=" + stopLossStopPrice + " comes in defaultOrderPreset of SecondaryRules");
            }
        } else {
            AppLog.error("no profitTaker or stopLoss comes in defaultOrderPreset of SecondaryRules");
        }

        profitTakerField.init(secondaryOrderRules, order, orderData);
        stopLossField.init(secondaryOrderRules, order, orderData);
        syncAll();
    }


    /**
     * Without bracket rules it requests them from the parent order or, for a position (serverId
     * 0), from the position. For an order whose parent has not arrived, nothing is requested here
     * and updateMainOrderFromOrderData does it later. With bracket rules present it re-initializes
     * the fields instead.
     */
    private void onOrderRulesLoaded(ContractOrder contractOrder) {
        AppLog.log("onOrdersRulesLoaded: " + contractOrder, true);
        this.reqOrderRules = contractOrder;
        applyOrderRules();
        if (secondaryOrderRules == null) {
            if (parentOrder != null) {
                m_ps.requestSecondaryRules(parentOrder, contractOrder);
            } else {
                if (serverId == 0) {
                    m_ps.requestSecondaryRulesForPosition(contractOrder);
                }
            }
        } else {
            AppLog.log(" have secondary orderRules - subscribe secondary OrderRules skipped", true);
            profitTakerField.init(secondaryOrderRules, order, orderData);
            stopLossField.init(secondaryOrderRules, order, orderData);
            syncAll();
        }
    }


    /**
     * Pushes the field prices and the parent order to the chart page and requests any missing
     * probabilities. The activity is then told on its UI thread that the parent data is ready.
     */
    private void syncAll() {
        refreshPriceFields();
        getPage().setParentOrder(parentOrder);
        requestProbabilityIfNeeded();
        ExitStrategyActivity exitStrategyActivity = (ExitStrategyActivity) getBoundActivity();
        if (exitStrategyActivity != null) {
            exitStrategyActivity.runOnUiThread(() -> notifyParentOrderLoaded(exitStrategyActivity));
        }
    }


    private static void notifyParentOrderLoaded(ExitStrategyActivity activity) {
        activity.onParentOrderLoaded();
    }


    private void applyOrderRules() {
        getPage().updatePriceRule(reqOrderRules);
    }


    /**
     * Convert the values in the fields on the panel to an intent as the request for entry of the attached orders.
     */
    Intent createResultIntent() {
        // Returns null when neither field is selected or neither price parses. Otherwise both
        // extras are set, and an unselected side is stored as null.
        Double profitTakerPrice = getPriceValue(true);
        Double stopLossPrice = getPriceValue(false);
        Intent result = null;
        if (profitTakerPrice != null || stopLossPrice != null) {
            result = new Intent();
            result.putExtra("atws.activity.exit.strategy.profit.taker.price", profitTakerPrice);
            result.putExtra("atws.activity.exit.strategy.stop.loss.price", stopLossPrice);
        }
        return result;
    }


    /**
     * @return Profit taker or Stop loss price.
     */
    private Double getPriceValue(boolean isProfitTaker) {
        AttachedOrderBuilder priceField = getPriceField(isProfitTaker);
        if (priceField.isSelected()) {
            String priceValue = priceField.getPrice();
            return reqOrderRules.getPriceFormatter().toDouble(priceValue);
        }
        return null;
    }


    /**
     * Requests price probabilities for the attached order prices that have none yet.
     */
    void requestProbabilityIfNeeded() {
        // Runs only when the record reports an estimated range of exactly TRUE; null or false only
        // logs.
        Boolean lastProbAttrib = order.isEstimatedRangeAvailable();
        if (AppLog.areEqual(lastProbAttrib, Boolean.TRUE)) {
            final PriceProbability profitTakerProbability = profitTakerField.getProbability();
            final PriceProbability stopLossProbability = stopLossField.getProbability();
            PriceFormatter pf = reqOrderRules.getPriceFormatter();
            // The profit-taker price goes first and the stop-loss price second. The callback reads
            // the results by the same order, so if only the stop-loss lacks a probability, its
            // price is the single entry and it takes index 0.
            final List<String> prices = new ArrayList<String>();
            if (profitTakerProbability == null) {
                prices.add(Double.toString(pf.parse(profitTakerField.getPrice()).getValue()));
            }

            if (stopLossProbability == null) {
                prices.add(Double.toString(pf.parse(stopLossField.getPrice()).getValue()));
            }

            if (!prices.isEmpty()) {
                String conId = order.getConid();
                // The timeout is absolute: the current time plus
                // ChartTraderModel.ESTIMATE_TIMEOUT_MS.
                long sessionId = System.currentTimeMillis();
                long timeout = sessionId + ChartTraderModel.ESTIMATE_TIMEOUT_MS;

                Control.getInstance().requestPriceProbabilities(
                        new ProbabilityListener() {
                            @Override
                            public void showProbabilities(final List<PriceProbability> probabilities) {
                                if (probabilities.size() > 0) {
                                    int index = 0;
                                    if (profitTakerProbability == null) {
                                        index = applyProbability(probabilities, 0, profitTakerField);
                                    }

                                    if (stopLossProbability == null) {
                                        applyProbability(probabilities, index, stopLossField);
                                    }
                                    ExitStrategyActivity activity = (ExitStrategyActivity) getBoundActivity();
                                    if (activity != null) {
                                        activity.onPriceProbabilityLoaded();
                                    }
                                } else {
                                    AppLog.error("IPriceProbabilityProcessor.onProbabilities: no probabilities comes from server");
                                }
                            }

                            // Moves to the next index even when an entry is null or missing, so
                            // the stop-loss never takes the profit-taker's slot.
                            private int applyProbability(List<PriceProbability> probabilities, int index, AttachedOrderBuilder priceField) {
                                if (index < probabilities.size()) {
                                    PriceProbability pp = probabilities.get(index);
                                    if (pp != null) {
                                        priceField.setProbability(probabilities.get(index));
                                    } else {
                                        AppLog.error("Null(-> not parcelable) probability arrived from server for index = " + index);
                                    }
                                } else {
                                    AppLog.error("no price probability comes from server for index=" + index);
                                }
                                return index + 1;
                            }


                            @Override
                            public void showError(String reason) {
                                AppLog.error("IPriceProbabilityProcessor.fail: reason=" + reason);
                            }
                        },
                        conId,
                        timeout,
                        prices
                );
            }

        } else {
            AppLog.log("requestProbabilityIfNeeded ignored: estimatedPriceRangeAvailable=" + lastProbAttrib + " for serverId=" + order.getKey(), true);
        }
    }


    /**
     * Only an existing order is checked for a partial fill: status "Submitted" with a cumulative
     * fill above 0 shows an error and stops. Nothing is sent while logged out or when no request
     * could be built.
     */
    void submit() {
        Control control = Control.getInstance();
        if (control.isLoggedIn()) {
            if (getOrderDataSource().getOrderId() != null) {
                app.orders.OrderData parent = parentOrder;
                Number cumFill = parent.getCumFill();
                if (AppLog.areEqual(parent.getOrderStatus(), "Submitted") && cumFill != null && cumFill.doubleValue() > 0.0) {
                    showError(ResourceStrings.getString(R.string.ORDER_HAS_PARTIALLY_FILLED_MSG));
                    return;
                }
            }
            OrderRequest orderRequest = createOrderRequest();
            if (orderRequest != null) {
                hideHourglass();
                control.submitOrderRequest(orderRequest, getProgress());
            } else {
                AppLog.warning("submit ignored - null orderRequest");
            }
        } else {
            AppLog.warning("submit ignored - not logged in");
        }
    }


    @Override
    protected boolean shouldShowHourglass() {
        return false;
    }


    /**
     * For a position (no original order id) the legs are always OCA-linked. For an order they are
     * linked only when the parent is "Filled" or "Cancelled". For a position the parent is null,
     * so every parent-derived field below is null or false.
     */
    private OrderRequest createOrderRequest() {
        String conId = order.getConid();
        app.orders.OrderData parent = parentOrder;
        OrderData parentSubmitted = getOrderDataSource();
        Long origOrderId = parentSubmitted.getOrderId();
        boolean ocaLinked;
        if (origOrderId == null) {
            AppLog.log("createOrderRequest for position", true);
            ocaLinked = true;
        } else {
            String orderStatus = parent.getOrderStatus();
            ocaLinked = (AppLog.areEqual(orderStatus, "Filled") || AppLog.areEqual(orderStatus, "Cancelled"));
            if (ocaLinked) {
                AppLog.log("createOrderRequest createOcaLinkedOrders: order status=" + orderStatus + "; cumFill=" + parent.getCumFill(), true);
            }
        }
        String parentClientOrderId = parent == null ? null : parent.getClientOrderId();
        String timeInForce = parentSubmitted.getTimeInForce();
        String account = OrderType.fromCode(parentSubmitted.getOrderType()).getCode();
        String exchange = AppLog.normalize(parentSubmitted.getExchange());
        final PriceFormatter pf = reqOrderRules.getPriceFormatter();
        Character ordCode = parentSubmitted.getSide();
        Number origOrderSize = parentSubmitted.getSize();
        // A missing size aborts the whole submit: the caller logs it and sends nothing.
        if (origOrderSize == null) {
            AppLog.error("createOrderRequest error: unknown size");
            return null;
        }
        Double orderSize = origOrderSize.doubleValue();
        Double displaySize = parent == null ? null : parent.getDisplay();
        Double limitPrice = pf.toDouble(parent == null ? null : parent.getLimitPrice());
        Double stopPrice = pf.toDouble(parent == null ? null : parent.getStopPrice());

        Double trailingOffset = parent == null ? null : parent.getTrailingAmount();
        Double trailingOffsetPct = parent == null ? null : parent.getOffsetPercent();
        Double trailStopPrice = parent == null ? null : parent.getTrailStopPrice();
        Boolean outsideRth = parent == null ? null : parent.isOutsideRth();
        Character manualOrderIndicator = parent == null ? null : parent.getManualOrderIndicator();
        Double lmtPriceOffset = parent == null ? null : parent.getLmtPriceOffset();
        String trailStopPriceUnit = parent == null ? null : parent.getTrailingAmountUnit();
        String cashQty = parent == null ? null : parent.getCashQuantity();
        Boolean residentTime = parent == null ? null : parent.getResidentTime();
        boolean manualEntryRequired = parent == null ? false : parent.isManualEntryRequired();
        OrderRequest orderRequest = new OrderRequest(timeInForce, conId, ordCode, orderSize, displaySize, account,
                limitPrice, stopPrice, trailingOffset, trailingOffsetPct, trailStopPrice, exchange,
                null, null, origOrderId, outsideRth, manualOrderIndicator, parentClientOrderId, null, false, lmtPriceOffset, trailStopPriceUnit, cashQty, residentTime, manualEntryRequired);
        Boolean manTimeUi = parent == null ? null : parent.hasManualOrderTimeUi();
        if (manTimeUi != null) {
            Long manTime = parent.getManualOrderTime();
            orderRequest.setManualTimeUi(manTimeUi);
            orderRequest.setManualTime(manTime);
        }

        orderRequest.setOrderReference(parent == null ? null : parent.getReference());
        orderRequest.setAlgoStrategy(parent == null ? null : parent.getAlgoStrategy());
        orderRequest.setModelCode(parent == null ? null : parent.getModelCode());
        orderRequest.setComboKey(parent == null ? null : parent.getComboKey());

        orderRequest.setOcaLinked(ocaLinked);
        addOrderLegs(orderRequest);
        return orderRequest;
    }


    /**
     * The profit-taker leg is added before the stop-loss leg, and only for fields that are
     * selected.
     */
    private void addOrderLegs(OrderRequest order) {
        if (profitTakerField.isSelected()) {
            addProfitTakerLeg(order);
        }

        if (stopLossField.isSelected()) {
            addStopLossLeg(order);
        }
    }


    /**
     * A LIMIT leg with the field value as its limit price and an offset of 0.
     */
    private void addProfitTakerLeg(OrderRequest order) {
        double limitPrice = getPriceFieldValue(profitTakerField);
        addLeg(order, 0, OrderType.LIMIT, limitPrice);
    }


    /**
     * A STOP leg with the field value passed in the offset slot and a limit price of 0.
     */
    private void addStopLossLeg(OrderRequest order) {
        double limitOffset = getPriceFieldValue(stopLossField);
        addLeg(order, limitOffset, OrderType.STOP, 0);
    }


    /**
     * Reads the field's display text, not getPrice, and parses it with the primary rules'
     * formatter.
     */
    private double getPriceFieldValue(AttachedOrderBuilder pf) {
        String price = pf.getText();
        PriceFormatter pl = reqOrderRules.getPriceFormatter();
        return pl.parse(price).getValue();
    }


    private void addLeg(OrderRequest order, double limitOffset, OrderType account, double limitPrice) {
        String exchange = OrderRoute.DEFAULT.getName();
        // Legs are sent with transmit false.
        boolean transmit = false;
        // Attached legs always take the side opposite to the parent and go to the default route.
        // A position's legs (no parent) take the exit side the request carries.
        char orderCode = order.isPositionBased() ? order.getSide() : OrderSide.fromCode(order.getSide()).opposite().getCode();
        Boolean outsideRth = order.getOutsideRth();
        String currencyHint = order.getCurrencyHint();
        boolean linked = order.isLinked();
        // For a position there is no parent id; otherwise the original order id is used, or the
        // client order id when there is none.
        String parentOrderId = order.isPositionBased() ? null : order.getOrigOrderId() == null ? order.getClientOrderId() : order.getOrigOrderId().toString();
        OrderRequest attachedOrder = OrderRequest.createAttached(order.getTimeInForce(), order.getConid(), order.getQuantity(), order.getAccount(), order.getAllocation(),
                null, account, orderCode, limitPrice, limitOffset, null, parentOrderId, exchange,
                false, transmit, currencyHint, outsideRth, linked);
        Boolean manTimeUi = order.getManualTimeUi();
        if (manTimeUi != null) {
            Long manTime = order.getManualTime();
            attachedOrder.setManualTimeUi(manTimeUi);
            attachedOrder.setManualTime(manTime);
        }
        // Every leg is tagged with origin "mexit" after the manual-time values are copied from the
        // request.
        attachedOrder.setOrderOrigin("mexit");
        order.addAttachedOrder(attachedOrder);
    }


    void saveSnapshot() {
        m_ps.saveSnapshot();
    }


    @Override
    public void close() {
        m_ps.close();
    }


    @Override
    public void reset() {
        m_ps.reset();
    }


    @Override
    protected void onOrderReady() {
    }


    @Override
    protected void requestRules(Long origOrderId, Long secondaryOrderId) {
        // Rules reach this class through the controller's onRulesLoaded; the ids of the placed
        // order go to the controller, whose onRulesRequested closes the screen.
        orderUpdateHandler.update();
        m_ps.refreshWithIds(origOrderId, secondaryOrderId);
    }


    @Override
    protected void requestRulesWithRefresh(Long origOrderId, Long secondaryOrderId, boolean subscribe) {
    }


    @Override
    protected void onRulesLoaded(Long origOrderId, boolean rulesDone) {
    }


    @Override
    protected void onRulesFailed() {
    }


    /**
     * Switches the controller from live updates to snapshot data.
     */
    public void onSnapshotRefresh() {
        m_ps.convertToSnapshot();
    }


    /**
     * Synthetic parent data used for a position (server id 0). Its order id is always null, which
     * is what makes submit and createOrderRequest take the position path. Side, type, route, time
     * in force and account come from constants or Control rather than from a real order.
     */
    private class ExitStrategyOrderData implements OrderData {
        private final char orderCode;
        private String overrideValue;

        ExitStrategyOrderData(char ordCode) {
            this.orderCode = ordCode;
        }

        @Override
        public Character getSide() {
            return orderCode;
        }

        @Override
        public String getOrderType() {
            return OrderType.LIMIT.getCode();
        }

        @Override
        public String getSymbol() {
            return order.getSymbol();
        }

        @Override
        public String getExchange() {
            return OrderRoute.DEFAULT.getName();
        }

        @Override
        public String getTimeInForce() {
            return Control.getInstance().getOrderDefaults().getTimeInForce();
        }

        @Override
        public String getPrice() {
            // A price set through setPrice wins; an empty override falls back to the formatted
            // average cost.
            return AppLog.isEmpty(overrideValue) ? computeDefaultValue() : overrideValue;
        }

        /**
         * Formats the AVG_COST text with the primary rules' formatter when those rules are known.
         * If the text does not parse as a double, the raw text is returned unchanged.
         */
        private String computeDefaultValue() {
            String avgFillPrice = order.getFieldText(ColumnIds.AVG_COST);
            if (AppLog.isNotEmpty(avgFillPrice) && reqOrderRules != null) {
                PriceFormatter pf = reqOrderRules.getPriceFormatter();
                try {
                    avgFillPrice = pf.format(Double.parseDouble(avgFillPrice)).toString();
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            return avgFillPrice;
        }

        @Override
        public void setPrice(String price) {
            this.overrideValue = price;
        }

        /**
         * The absolute position, so short and long positions give the same size; a position that
         * does not parse gives null.
         */
        @Override
        public Number getSize() {
            Double quantity = LocaleConfig.parseDouble(order.position());
            return quantity == null ? null : Double.valueOf(Math.abs(quantity.doubleValue()));
        }

        @Override
        public Long getOrderId() {
            return null;
        }

        @Override
        public boolean isManualEntryRequired() {
            return false;
        }

        /**
         * Null when Control has no selected account.
         */
        @Override
        public String getAccount() {
            account.Account account = Control.getInstance().getSelectedAccount();
            return account == null ? null : account.getId();
        }

        @Override
        public String getContractType() {
            return order.getSecType();
        }

        @Override
        public Boolean getQuantityFlag() {
            return null;
        }
    }
}
