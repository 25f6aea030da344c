/*
 * Holds the price lines a chart trader draws over a price chart, and turns touches on them into
 * focus, drags and button presses. Lines come from four sources: order-entry changes (onOeChange
 * builds one price line per price type of the order type), live orders (syncWithOrders,
 * syncWithOrderData), alerts whose message holds a price (onAlertsUpdate), and exit-strategy data
 * (syncFromExitTool, which adds attached-order and position lines). The lines list is the shared
 * state, and structural changes synchronize on it; displayedLines is a separate list set from
 * outside and used for touch hit testing. Most changes end by calling every registered
 * ChartTraderLineListener, and the end of a drag is announced with ignoreOeUpdates set so an
 * onOeChange call made during that notification returns early. When an estimated price range is
 * available it is requested once, and paint draws a parabola fanning from the last bar towards the
 * estimated min and max.
 */
package atws.shared.chart;

import account.Account;

import alerts.AlertInfo;
import alerts.AlertSource;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;

import atws.shared.AppResources;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.order.AttachedOrderBuilder;
import atws.shared.activity.order.OrderData;
import atws.shared.activity.order.OrderEntryDataHolder;
import atws.shared.chart.ChartView.ChartMode;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import app.chart.ChartData;
import app.chart.ChartSlice;
import app.chart.PriceRangeView;
import app.chart.Scaler;

import utils.AppLog;
import utils.LocaleConfig;
import common.OrderIdList;

import contract.ContractInfo;

import app.control.Control;
import app.control.OrderRecord;
import control.OrderSide;

import data.rows.OrderRowModel;

import messages.fields.FieldKeys;

import app.orders.ContractOrder;
import app.orders.Order;
import orders.OrderRow;
import app.orders.OrderStatus;
import orders.OrderType;
import orders.OrdersListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keep track of lines shown on a chart Trader.
 *
 * The responsibilities includes:
 *  - respond to touch events on the graph pane to support moving lines,
 *  - keep track of which lines are "movable" vs fixed,
 *  - show relevant lines in the wake of changes in OE,
 *  - show profit taker and stop child orders ("attached" orders) relative to a parent position,
 *  - show relevant "active" live orders, depending on the chart mode.
 */
public class ChartTraderModel {

    /**
     * Static switch read through isDebugEnabled; when true, most methods log their inputs and
     * decisions through AppLog.debug.
     */
    public static boolean debugEnabled = false;

    /**
     * Filled once by the static block. Maps each chartable order type to its line price types,
     * primary first; order types without an entry get no price lines in onOeChange and no buttons
     * in getPriceButtonTypes.
     */
    private static final Map<OrderType, List<OrderPriceType>> lineTypesByOrderType = new HashMap<OrderType, List<OrderPriceType>>();
    /**
     * Offsets of the three colours from getGradientColors: the first sits at the upper branch end,
     * the transparent one in the middle, the last at the lower branch end, as used by the
     * LinearGradient in drawParabola.
     */
    private static final float GRADIENT_STOPS[] = {0, 0.5f, 1};
    /**
     * Added to the current time to give the end time passed with the estimated price range
     * request.
     */
    public static final long ESTIMATE_TIMEOUT_MS = TimeUnit.DAYS.toMillis(30);

    /**
     * Every line known to the model. It is also the monitor for structural changes, so readers
     * take a copy under the lock (getLinesCopy) rather than iterating it while other threads may
     * change it.
     */
    private final List<ChartTraderLine> lines = new ArrayList<ChartTraderLine>();
    /**
     * Set from outside through setDisplayedLines. Touch handling copies it, falling back to lines
     * when it is null, and some removals (stale order lines, the parabola line) are mirrored here.
     */
    private List<ChartTraderLine> displayedLines = new ArrayList<ChartTraderLine>();
    private ChartMode chartMode;
    /**
     * Copy-on-write, so a listener can add or remove listeners while a notification is iterating
     * without a ConcurrentModificationException.
     */
    private List<ChartTraderLineListener> listeners = new CopyOnWriteArrayList<ChartTraderLineListener>();
    /**
     * True only inside notifyIgnoringOe; while set, onOeChange returns after updating the price
     * rule and before touching any line.
     */
    private boolean ignoreOeUpdates; // orderEntry
    /**
     * Side of the exit orders, taken from the exit-tool parent. paint draws the parabola only once
     * it is set, and getGradientColors picks its colours from it.
     */
    private OrderSide side;
    /**
     * Quote record giving last and close prices, the contract key and the estimated range flag;
     * onEstimatedRangeChanged reads it without a null check, so it must be set first.
     */
    private OrderRecord quote;
    /**
     * Save the OE dataHolder from most recent OE update, so the lines can be rebuilt later.
     */
    private OrderEntryDataHolder dataHolder;
    /**
     * Bar width used when converting chart values to prices.
     */
    private long barWidth;
    /**
     * Id of the order being edited; syncWithOrders skips the live order with this id, so it never
     * gets an order line.
     */
    private Long parentOrderId;
    /**
     * Line last given focus by a touch down or by focusLineOfType; processMove clears it when the
     * finger leaves a line that has a side.
     */
    private ChartTraderLine focusedLine;
    /**
     * Line being dragged. It is set on a down that hits a movable line and cleared on up or
     * cancel; onOeChange re-adds it instead of building a new price line of the same type.
     */
    private ChartTraderLine draggedLine;
    /**
     * Created once in the constructor; used to look up alerts by id and to subscribe to an
     * account's alerts.
     */
    private final AlertSource alertSource;
    /**
     * Static counter shared by all models and decremented on each use, so lines without a real
     * order id get distinct negative ids: -1, -2, -3 and so on.
     */
    private static long nextTempLineId = -1;
    /**
     * Matches a whole alert message such as "Price >= 101.5": a name of word characters and dots,
     * an optional space, >= or <=, an optional space, then the number, captured as group 1.
     */
    private final Pattern ALERT_PRICE_PATTERN = Pattern.compile("[\\w\\.]+\\s?[\\>\\<]=\\s?(\\d+.?\\d*)");
    /**
     * Non-null once setAlertSource has run; unsubscribeForAlerts acts only then.
     */
    private OrdersListener alertListener;
    /**
     * When false, every syncWithOrders call that has lines or orders removes all order lines and
     * clears displayedLines.
     */
    private boolean showLiveOrders;
    /**
     * Order type seen by the last onOeChange; a different type moves focus to the new type's
     * primary line.
     */
    private OrderType currentOrderType;
    /**
     * Starts from the default formatter. Each new rule source (order rules, a contract order, the
     * rule passed to syncWithOrders) builds a new PriceFormatter from that source and the previous
     * formatter.
     */
    private PriceFormatter priceRule = new PriceFormatter(app.control.PriceFormatter.getDefault(), null);
    /**
     * Auto parabola toggle state
     */
    private boolean autoParabola = false;

    // pointer that drives the current touch gesture (multi-finger touches)
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Vertical scaler of the chart. Its source values divided by barWidth give prices, and it is
     * used for drags and for guessed prices.
     */
    private Scaler yScaler;

    /**
     * Last estimated range flag seen on the quote; it starts null, so the first non-null value
     * counts as a change in onEstimatedRangeChanged.
     */
    private Boolean estimatedRangeAvailable;
    /**
     * Filled asynchronously by the range response. Both bounds and midPrice must be non-null
     * before the parabola is drawn or getParabolaBounds reports them.
     */
    private Double estMinPrice;
    private Double estMaxPrice;
    /**
     * Last price at the time of the range request; once set it is never cleared, so it also stops
     * further requests.
     */
    private Double midPrice;

    /**
     * Bar index where the parabola starts; initStartTick sets it to the last bar on first use and
     * it is kept afterwards.
     */
    private Integer parabolaStartTickIndex;
    /**
     * Size of the three point arrays; drawParabola reallocates them only when the point count
     * changes.
     */
    private int parabolaPointCount;
    /**
     * Pixel x and the upper and lower branch y of each parabola point, reused across paints.
     */
    private float parabolaXs[];
    private float parabolaUpperYs[];
    private float parabolaLowerYs[];
    /**
     * Built once, on first paint; a later change of side does not rebuild it.
     */
    private int gradientColors[];

    static {
        // Line price types per order type; the first entry is the primary line.
        lineTypesByOrderType.put(OrderType.LIMIT, Arrays.asList(OrderPriceType.limit));
        lineTypesByOrderType.put(OrderType.STOP, Arrays.asList(OrderPriceType.stop));
        // The stop line comes first, so it is the highlighted primary line and the one focused
        // when the order type changes.
        lineTypesByOrderType.put(OrderType.STOP_LIMIT, Arrays.asList(OrderPriceType.stop, OrderPriceType.limit)); // order matters
        // Trailing orders draw their trigger price, which onOeChange reads from the holder's
        // trigger value.
        lineTypesByOrderType.put(OrderType.TRAILING, Arrays.asList(OrderPriceType.trigger));
        lineTypesByOrderType.put(OrderType.TRAILING_LIMIT, Arrays.asList(OrderPriceType.trigger, OrderPriceType.limit)); // order matters
        lineTypesByOrderType.put(OrderType.MARKET_IF_TOUCHED, Arrays.asList(OrderPriceType.stop));
        lineTypesByOrderType.put(OrderType.LIMIT_ON_CLOSE, Arrays.asList(OrderPriceType.limit));
        lineTypesByOrderType.put(OrderType.LIMIT_ON_OPEN, Arrays.asList(OrderPriceType.limit));
        // A volatility order draws only its price cap, read from the holder's amount value.
        lineTypesByOrderType.put(OrderType.VOLATILITY, Arrays.asList(OrderPriceType.priceCap));
    }

    /**
     * Starts in the given mode; setPriceSelectMode may switch it, and onEstimatedRangeChanged may
     * change it to exitStrategyNoParabola.
     */
    public ChartTraderModel(ChartMode chartMode) {
        this.chartMode = chartMode;
        // Obtains the alert source from the Control singleton; it is kept for the model's
        // lifetime.
        alertSource = Control.getInstance().createMetricsCollector();
    }

    public long getBarWidth() {
        return barWidth;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ChartTraderLine> getDisplayedLines() {
        return displayedLines;
    }

    public PriceFormatter getPriceRule() {
        return priceRule;
    }

    public Long getParentOrderId() {
        return parentOrderId;
    }

    /** The order the exit strategy attaches its orders to; null for a position. */
    public void setParentOrder(app.orders.OrderData parentOrder) {
        // Only the id is kept; a null parent clears it.
        parentOrderId = parentOrder == null ? null : parentOrder.getOrderId();
    }

    public ChartMode getChartMode() {
        return chartMode;
    }

    /** In price select mode the chart picks a price (a chart trader's mode is kept to return to). */
    public void setPriceSelectMode(boolean priceSelect) {
        // Entering price select stores the current mode; a repeated call while already in price
        // select does not overwrite what was stored.
        if (priceSelect && chartMode != ChartMode.priceSelect) {
            modeBeforePriceSelect = chartMode;
            chartMode = ChartMode.priceSelect;
        } else if (!priceSelect && chartMode == ChartMode.priceSelect && modeBeforePriceSelect != null) {
            // Leaving price select restores the stored mode; if none was stored, the mode stays
            // priceSelect.
            chartMode = modeBeforePriceSelect;
        }
    }

    /**
     * Mode to return to after price select; null until price select is first entered.
     */
    private ChartMode modeBeforePriceSelect;

    /** No line is focused or touched any more. */
    public void resetSelection() {
        // Only displayed lines are cleared; the focusedLine and draggedLine fields, and lines that
        // are not displayed, keep their state.
        for (ChartTraderLine line : displayedLines) {
            line.setFocused(false);
            line.setTouched(false);
        }
    }

    public void setOrderRecord(OrderRecord quote) {
        this.quote = quote;
    }

    public void setBarWidth(long barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * The list is kept by reference, and syncWithOrders and removeLine remove from it, so it must
     * be a mutable list.
     */
    public void setDisplayedLines(List<ChartTraderLine> lines) {
        this.displayedLines = lines;
    }

    public void setShowLiveOrders(boolean showLiveOrders) {
        this.showLiveOrders = showLiveOrders;
    }

    public static boolean hasLineTypes(OrderType orderTypeToken) {
        // True for the nine order types registered in the static block.
        return lineTypesByOrderType.containsKey(orderTypeToken);
    }

    /**
     * @return order of returned list matters
     */
    public static List<OrderPriceType> getLinePriceTypes(OrderType orderTypeToken) {
        // Null for an order type without lines; callers check for that.
        return lineTypesByOrderType.get(orderTypeToken);
    }

    public static boolean isActiveStatus(String orderStatus) {
        // Both checks are needed: a status counts only if OrderStatus reports it active and does
        // not report it inactive.
        return OrderStatus.isActive(orderStatus) && !OrderStatus.isInactive(orderStatus);
    }

    /**
     * Active or filled order status.
     */
    public static boolean isActiveOrFilled(String orderStatus) {
        // A "Filled" status passes even though it is not active.
        return isActiveStatus(orderStatus) || AppLog.equal(orderStatus, "Filled");
    }

    /**
     * Returns a (shallow) copy of all current lines - copied under monitor
     */
    public List<ChartTraderLine> getLinesCopy() {
        // The copy is taken under the lock, so the caller can iterate it while other threads add
        // or remove lines.
        synchronized (lines) {
            return new ArrayList<ChartTraderLine>(lines);
        }
    }

    private List<ChartTraderLine> copyDisplayedLines() {
        synchronized (lines) {
            // Copies displayedLines, or lines when no displayed list was set, so touch handling
            // always has a list to hit test.
            return new ArrayList<ChartTraderLine>(displayedLines != null ? displayedLines : lines);
        }
    }

    /**
     * Handle change of estimated price range availability.
     */
    public boolean onEstimatedRangeChanged() {
        boolean estimRangeChanged = false;
        // Reads the current flag from the quote, which must have been set through setOrderRecord.
        final Boolean estimatedRangeAvailable = quote.isEstimatedRangeAvailable();
        // Only a change of the flag logs, may switch the mode and notifies listeners; an unchanged
        // flag still falls through to the range request.
        if (!AppLog.equal(this.estimatedRangeAvailable, estimatedRangeAvailable)) {
            this.estimatedRangeAvailable = estimatedRangeAvailable;
            AppLog.log("estimatedPriceRangeAvailable changed: " + estimatedRangeAvailable, true);
            estimRangeChanged = true;
            // A flag of false moves the chart into exitStrategyNoParabola; a flag of true leaves
            // the mode alone.
            if (AppLog.equal(estimatedRangeAvailable, Boolean.FALSE)) {
                // no estimated price range - switch to the exit strategy mode without parabola
                chartMode = ChartMode.exitStrategyNoParabola;
                AppLog.log("set chart mode to exitStrategyNoParabola", true);
            }
            notifyListeners();
        }
        // Runs on every call; the request itself is sent only once, when the flag is true and no
        // mid price exists yet.
        requestEstimatedPriceRange();
        return estimRangeChanged;
    }

    /**
     * Populate chart Trader based on Exit Strategy data.
     *
     * @param attachedOrders list of attached orders to be added as chart Trader lines
     * @param parentOrder    parent order
     */
    public void syncFromExitTool(List<AttachedOrderBuilder> attachedOrders, OrderData parentOrder) {
        // The parent's side code gives the side; an existing parent order keeps it as is.
        final char parentSide = parentOrder.getSide();
        side = OrderSide.fromCode(parentSide);
        // a position (no order id) gives the side of its exit: it holds the other
        if (parentOrder.getOrderId() == null) {
            // For example, a parent position on the buy side gives the sell side.
            side = side.opposite();
        }

        // Requested before the price check, so the range is asked for even when the parent has no
        // price.
        requestEstimatedPriceRange();
        // Despite its name, orderStatus holds the parent's price text; it is parsed here and shown
        // in the position line.
        final String orderStatus = parentOrder.getPrice();

        if (AppLog.isNotEmpty(orderStatus)) {
            // An unparsable price skips building lines, but listeners are still notified at the
            // end.
            final Double price = priceRule.parsePrice(orderStatus);
            if (price != null) {
                synchronized (lines) {
                    // Old attached and position lines are removed first, and each removed price
                    // type's focus state is kept so focus survives the rebuild.
                    final Map<OrderPriceType, Boolean> map = removeAttachLines();

                    // A parent without an order id is a position: it gets its own fixed line, and
                    // its attached lines get no bound relative to the parent price.
                    final boolean isNewParent = parentOrder.getOrderId() == null;
                    if (isNewParent) {
                        addPositionLine(parentOrder, orderStatus, price);
                    }

                    // Must run before the lines are built: a locked builder moves the saved focus
                    // to its own line type.
                    syncLockState(map, attachedOrders);

                    for (AttachedOrderBuilder builder : attachedOrders) {
                        final Order order = builder.getOrder();
                        if (order == null) {
                            continue;
                        }

                        // Orders not sent yet have no id, so they take the next negative temporary
                        // id; an order skipped below still uses one up.
                        Long lineId = order.getOrderId();
                        if (lineId == null) {
                            //use temporary line id until that new order is sent
                            lineId = nextTempLineId--;
                        }

                        // Orders of unknown type, or of a type the attached builder cannot chart,
                        // get no line.
                        final OrderType orderType = OrderType.fromName(order.getOrderType());
                        if (orderType == null || !AttachedOrderBuilder.isChartOrderType(orderType)) {
                            continue;
                        }

                        final ChartTraderLine line = new ChartTraderLine(PriceLineType.attach_order, lineId);
                        // The line is dropped when syncing it with the order fails.
                        if (!line.syncWithOrder(order, priceRule, quote)) {
                            continue;
                        }

                        // Define the type explicitly - as it's based on the calculated PT/Stop flag
                        // - rather than the Action + Order type
                        final OrderPriceType lineType = builder.isProfitTaker() ? OrderPriceType.limit : OrderPriceType.stop;

                        line.setOrderType(lineType);
                        // Description and type name are cleared, unlike the position line, which
                        // fills both with its summary text.
                        line.setDescription("");
                        line.setOrderTypeName("");
                        adjustAttachedPrice(isNewParent, price, line);

                        // Restores the focus saved for this price type; a type with no saved entry
                        // starts unfocused.
                        final Boolean focused = map.get(lineType);
                        line.setFocused(focused != null && focused);

                        lines.add(line);
                    }
                }
            }
        } else {
            AppLog.warn("syncFromExitTool: no CalculatedDominantPrice for parentOrder");
        }

        // Listeners are notified on every path, including when the parent price is empty or
        // unparsable.
        notifyListeners();
    }

    /**
     * Moves the focus flag to the line type of a locked attached order and unlocks it.
     */
    private void syncLockState(Map<OrderPriceType, Boolean> map, List<AttachedOrderBuilder> attachedOrders) {
        // Only builders with an order count. For each locked one the lock is cleared and each key
        // in the map is rewritten, so only its line type is true; if several are locked, the last
        // one wins. Example: removed limit focused and stop not, plus a locked stop builder, gives
        // limit false and stop true. Only keys already in the map change, so with no removed lines
        // nothing gets focus.
        for (AttachedOrderBuilder ab : attachedOrders) {
            if (ab.getOrder() == null)
                continue;

            if (ab.isLocked()) {
                ab.setLocked(false);
                final OrderPriceType lineType = ab.isProfitTaker() ? OrderPriceType.limit : OrderPriceType.stop;
                for (OrderPriceType priceType : map.keySet()) {
                    map.put(priceType, AppLog.equal(lineType, priceType));
                }
            }
        }
    }

    /**
     * Clears all attached order and parent position lines
     *
     * @return map from price type of each removed line to its focused state
     */
    private Map<OrderPriceType, Boolean> removeAttachLines() {
        // Runs under the lines lock held by syncFromExitTool and removes in place through the
        // iterator. If two removed lines share a price type, the later one's focus state is kept.
        final Map<OrderPriceType, Boolean> map = new HashMap<OrderPriceType, Boolean>();
        final ListIterator<ChartTraderLine> it = lines.listIterator();
        while (it.hasNext()) {
            final ChartTraderLine line = it.next();
            final PriceLineType lineType = line.getLineType();
            if (lineType == PriceLineType.attach_order || lineType == PriceLineType.position) {
                it.remove();
                final boolean focused = line.isFocused();
                final OrderPriceType priceType = line.getType();
                map.put(priceType, focused);
            }
        }
        return map;
    }

    /**
     * Keeps an attached order line at least one price step away from the parent price, on its own side.
     */
    private void adjustAttachedPrice(boolean isNewParent, Double parentPrice, ChartTraderLine line) {
        // The step floor is set first; for an existing parent, the parent-relative bound below may
        // replace that minimum.
        applyPriceStep(parentPrice, line);

        // For an existing parent, a line above it gets a min price one step above, and a line below it
        // gets a max price one step below. A line at the parent price is left alone. Example:
        // parent 100, step 0.05 gives a 100.05 floor above and a 99.95 cap below.
        if (!isNewParent) {
            final double step = priceRule.getIncrement(parentPrice);
            final double linePrice = line.getPrice();
            if (linePrice > parentPrice)
                line.setMinPrice(parentPrice + step);
            else if (linePrice < parentPrice) {
                line.setMaxPrice(parentPrice - step);
            }
        }
    }

    /**
     * Applies the price increment of the price rule to the line.
     */
    private void applyPriceStep(Double parentPrice, ChartTraderLine line) {
        // For a price rule that is not fractional, the minimum is 0 when negatives are allowed,
        // otherwise one increment; with an increment of 0.01 the floor is 0.01. A fractional rule
        // sets no minimum.
        final double step = priceRule.getIncrement(parentPrice);
        if (!priceRule.isFractional()) {
            line.setMinPrice(priceRule.isNegativeAllowed() ? 0 : step);
        }
    }

    /**
     * Adds a line that represents a parent position
     */
    private void addPositionLine(OrderData order, String orderStatus, Double price) {
        // Uses the next temporary negative id and the side chosen in syncFromExitTool, which must
        // be set before this call.
        final ChartTraderLine line = new ChartTraderLine(PriceLineType.position, nextTempLineId--);
        line.setPriceAndText(price, priceRule);
        line.setSide(side);

        final Number quantity = order.getSize();
        // A missing size leaves the quantity text empty.
        final String quantityText = quantity != null ? LocaleConfig.format(quantity.doubleValue()) : "";
        // The text is the localized long or short word, the quantity formatted by LocaleConfig,
        // and "@" with the price text; size 100 at price text 25.5 ends in "100 @25.5".
        final String position = ResourceStrings.getString(side.isLong() ? AppResources.StringKey.LONG : AppResources.StringKey.SHORT) + " " + quantityText + " @" + orderStatus;
        line.setDescription(position);
        line.setOrderTypeName(position);

        // Position lines cannot be dragged or hit, so findLineAt passes over them.
        line.setMovable(false);
        line.setTouchable(false);
        lines.add(line);
    }

    /**
     * Request estimated price range
     */
    private void requestEstimatedPriceRange() {
        // midPrice acts as the sent flag: once it is set no new request is made, even if the
        // response never arrives or fails.
        if (midPrice == null && AppLog.equal(estimatedRangeAvailable, Boolean.TRUE)) {
            // The last price becomes the parabola centre; an empty or unparsable last price leaves
            // midPrice null, so a later call tries again.
            final String lastPriceStr = quote.getLastPrice();
            if (AppLog.isNotEmpty(lastPriceStr)) {
                final Double lastPrice = priceRule.parsePrice(lastPriceStr);
                if (lastPrice != null) {
                    midPrice = lastPrice;
                    final String conKey = quote.getContractKey();
                    // The end time is now plus thirty days.
                    long to = System.currentTimeMillis() + ESTIMATE_TIMEOUT_MS;
                    AppLog.log("%%%  requestEstimatedPriceRange...", true);
                    // The response comes back through the PriceRangeView callbacks below.
                    Control.getInstance().requestHistoryBars(new PriceRangeView() {
                        @Override
                        public void showRange(String minPrice, String maxPrice) {
                            AppLog.debug("got requestEstimatedPriceRange: estMinPrice=" + minPrice + "; estMaxPrice=" + maxPrice);
                            // Bounds are parsed with the price rule current at response time; an
                            // unparsable value stays null and keeps the parabola hidden.
                            estMinPrice = priceRule.parsePrice(minPrice);
                            estMaxPrice = priceRule.parsePrice(maxPrice);
                            notifyListeners();
                        }


                        @Override
                        public void showError(String error) {
                            // A failure is only logged; midPrice stays set, so no new request
                            // follows.
                            AppLog.warn("IEstimatedPriceRangeProcessor.fail: reason=" + error);
                        }
                    }, conKey, to);
                }
            }
        }
    }

    /**
     * Updates the line of the given order, or adds a new line for it.
     */
    public void syncWithOrderData(OrderRow order) {
        // A null order skips the work, but listeners are still notified.
        if (order != null) {
            synchronized (lines) {
                final Long orderId = order.getOrderId();
                boolean found = false;
                // Every order line with this id is visited; the loop does not stop at the first
                // match.
                for (ChartTraderLine line : lines) {
                    if (line.getLineType() == PriceLineType.order && AppLog.equal(line.getOrderId(), orderId)) {
                        // A matching line whose order type cannot be drawn in the current mode
                        // keeps its old values but still counts as found, so no second line is
                        // added.
                        if (isDrawableOrderType(order.getOrderType())) {
                            line.syncWithOrderRow(order, priceRule);
                        }
                        found = true;
                    }
                }

                if (!found) {
                    // new order
                    final ChartTraderLine line = new ChartTraderLine(PriceLineType.order, orderId);
                    line.setTouchable(false);
                    line.setMovable(false);
                    line.setFaded(false);

                    // Added only if syncing with the row succeeds.
                    if (line.syncWithOrderRow(order, priceRule)) {
                        lines.add(line);
                    }
                }
            }

        }
        notifyListeners();
    }


    private boolean isDrawableOrderType(String orderTypeName) {
        return isSupportedOrderType(OrderType.fromName(orderTypeName));
    }

    /**
     * determines if given order type can be drawn on the chart
     */
    private boolean isSupportedOrderType(OrderType orderType) {
        // A null type is never supported; otherwise the chart mode decides.
        return (orderType != null) && chartMode.supportsOrderType(orderType);
    }

    private boolean isSupportedStatus(String orderStatus) {
        return chartMode.supportsStatus(orderStatus);
    }

    public void syncWithOrders(List orders, app.control.PriceFormatter newPriceRule) {
        if (newPriceRule != null) {
            // The new rule is applied even when the method then returns early.
            priceRule = new PriceFormatter(newPriceRule, priceRule);
        }

        final int linesNum = lines.size();
        final int ordersNum = orders.size();
        // With no lines and no orders there is nothing to add or remove, and listeners are not
        // notified.
        if (linesNum == 0 && ordersNum == 0) {
            //return earlier - there is no lines or orders to process
            return;
        }

        // Works on a copy so matched orders can be taken out; each element is cast to LiveOrderRow
        // below, so the list must hold only those.
        final List<OrderRowModel> allOrders = new ArrayList<OrderRowModel>(orders);
        final boolean debug = isDebugEnabled();

        if (debug) {
            AppLog.debug("syncWithOrdersModel() showLiveOrder=" + showLiveOrders + "; lines.num=" + linesNum + "; orders.num=" + ordersNum);
        }

        // With live orders hidden, loop 1 finds no match for any order line and removes each;
        // displayedLines is cleared as a whole, not just its order lines.
        if (!showLiveOrders) {
            // ignore live orders
            allOrders.clear();
            displayedLines.clear();
        }

        synchronized (lines) {

            // Loop 1 updates or removes existing order lines; an order matched here leaves
            // allOrders, so loop 2 cannot add it a second time.
            final ListIterator<ChartTraderLine> it = lines.listIterator();
            while (it.hasNext()) { // loop 1
                final ChartTraderLine line = it.next();

                if (line.getLineType() != PriceLineType.order)
                    continue;

                boolean activeOrderFound = false;

                final Long lineOrderId = line.getOrderId();
                for (int i = 0, n = allOrders.size(); i < n; i++) {
                    final Order order = ((LiveOrderRow) allOrders.get(i)).getOrder();
                    // The line's order id is dereferenced here, so order lines must carry a
                    // non-null id.
                    if (lineOrderId.equals(order.getOrderId())) {
                        final String orderStatus = order.getStatus();
                        // The matched order is removed even when its status or type can no longer
                        // be shown, so such an order loses its line and does not get a new one.
                        allOrders.remove(i);
                        if (isSupportedStatus(orderStatus) && isDrawableOrderType(order.getOrderType())) {
                            line.syncWithOrder(order, priceRule, quote);
                            if (debug) {
                                AppLog.debug(" updated existing ChartTraderLine: " + line);
                            }
                            activeOrderFound = true;
                        }
                        break;
                    }
                }

                if (!activeOrderFound) {
                    if (debug) {
                        AppLog.debug(" existing line does not correspond to any displayable order - removing line: " + line);
                    }
                    // Removed from both lists, so the line is neither drawn from displayedLines
                    // nor hit tested.
                    it.remove();
                    displayedLines.remove(line);
                }
            }

            // Add any remaining active orders we found that don't already have lines.
            // (e.g. new orders)
            for (int i = 0, n = allOrders.size(); i < n; i++) { // loop 2

                // Orders left in allOrders had no line yet; each that passes the checks below gets
                // a new one.
                final OrderRowModel orderRow = allOrders.get(i);
                final Order order = ((LiveOrderRow) orderRow).getOrder();

                final Long orderId = order.getOrderId();

                // skip the order currently being edited
                if (AppLog.equal(orderId, parentOrderId)) {
                    if (debug) {
                        AppLog.debug("   exclude currently edited order: orderId=" + orderId);
                    }
                    continue;
                }

                final String orderStatus = order.getStatus();
                final String orderTypeName = order.getOrderType();
                final OrderType orderTypeToken = OrderType.fromName(orderTypeName);

                if (debug) {
                    AppLog.debug("  orderType=" + orderTypeName + "; orderTypeToken: " + orderTypeToken + "; orderStatus=" + orderStatus);
                }

                // Unknown types, unsupported types and unsupported statuses are skipped.
                if ((orderTypeToken == null) || !isSupportedOrderType(orderTypeToken) || !isSupportedStatus(orderStatus)) {
                    continue;
                }

                final ChartTraderLine line = new ChartTraderLine(PriceLineType.order, orderId);
                // movable and touchable only in chart trader mode
                final boolean isChartTrader = chartMode == ChartMode.chartTrader;
                line.setTouchable(isChartTrader);
                line.setMovable(isChartTrader);
                final boolean priceSelect = chartMode == ChartMode.priceSelect;
                line.setFaded(priceSelect || (isChartTrader && autoParabola)); // faded in price select mode and when parabola is active

                // The line may refuse the order, in which case nothing is added and only a debug
                // message is logged.
                if (line.syncWithOrder(order, priceRule, quote)) {
                    lines.add(line);
                    if (debug) {
                        AppLog.debug(" added new ChartTraderLine: " + line);
                    }
                } else {
                    if (debug) {
                        AppLog.debug(" ignored ChartTraderLine for order: " + orderRow);
                    }
                }

            }
        }
        // Listeners are notified after every sync that had lines or orders.
        notifyListeners();
    }

    /**
     * Parse alert message and add it as a line on the chart.
     * If the alert is not relevant or is deleted - just remove it
     */
    public void onAlertsUpdate(OrderIdList orderIds, boolean isSnapshot) {
        if (isDebugEnabled()) {
            AppLog.debug("onAlertsUpdate isSnapshot=" + isSnapshot + "; orderIds=" + orderIds);
        }
        synchronized (lines) {
            // A snapshot replaces all alerts: every alert line is removed first, so each listed id
            // is built again from the alert source.
            if (isSnapshot) {
                //Remove all alert line as it's a snapshot
                final ListIterator<ChartTraderLine> it = lines.listIterator();
                while (it.hasNext()) {
                    final ChartTraderLine line = it.next();
                    if (line.getLineType() == PriceLineType.alert) {
                        it.remove();
                    }
                }
            }
            // For each id: find its line, look the alert up, then add, update or remove the line;
            // listeners are notified by the caller, AlertListener.
            for (int x = 0; x < orderIds.size(); x++) {
                final Long alertOrderId = orderIds.get(x);

                //Find matching alert line on the graph. The line can be null (not found)
                ChartTraderLine alertLine = null;
                final ListIterator<ChartTraderLine> it = lines.listIterator();
                while (it.hasNext()) { // loop 1
                    final ChartTraderLine line = it.next();
                    if (line.getLineType() == PriceLineType.alert) {
                        if (alertOrderId.equals(line.getOrderId())) {
                            alertLine = line;
                            break;
                        }
                    }

                }

                // The source's result is cast to AlertInfo; null means the alert no longer exists.
                final AlertInfo alert = (AlertInfo) alertSource.getAlert(alertOrderId);

                if (alert == null) {
                    //If the alert is not found anymore in Alert source we need to ensure the line is not on the view as well (in case it's not a snapshot)
                    if (alertLine != null) {
                        it.remove();
                    }
                    continue;
                }

                //Only display valid alerts that contain a price.
                final String alertMessage = alert.getMessage();
                // The whole message must match the pattern; otherwise the alert has no price to
                // draw.
                final Matcher matcher = ALERT_PRICE_PATTERN.matcher(alertMessage);
                if (matcher.matches()) {
                    //Can be a snapshot or an update but all incoming alerts are to be displayed
                    if (alertLine == null) {
                        // A new line is inserted through the search iterator; since no match was
                        // found, the scan ran to the end and the line is appended.
                        alertLine = new ChartTraderLine(PriceLineType.alert, alertOrderId);
                        alertLine.loadFromMatcher(alert, matcher);
                        it.add(alertLine);
                    } else {
                        alertLine.loadFromMatcher(alert, matcher);
                    }
                } else {
                    //If the alert message does not contain a price we need to ensure the line is not on the view as well (in case it's not a snapshot)
                    if (alertLine != null) {
                        it.remove();
                    }
                    continue;
                }
            }
        }
    }

    /**
     * Builds an order-entry price line with the next temporary id, the given side, type, highlight
     * and disabled state, applies the step floor from the price rule, then appends it under the
     * lock. Returns the line so callers can focus it.
     */
    private ChartTraderLine addPriceLine(OrderSide side, OrderPriceType lineType, Double linePrice, boolean needHighlight, boolean isDisabled) {
        final ChartTraderLine line = new ChartTraderLine(PriceLineType.price, nextTempLineId);
        nextTempLineId--;
        line.setPriceAndText(linePrice, priceRule);
        line.setOrderType(lineType);
        line.setSide(side);
        line.setHighlighted(needHighlight);
        line.setDisabled(isDisabled);

        applyPriceStep(linePrice, line);

        synchronized (lines) {
            lines.add(line);
        }

        return line;
    }

    /**
     * Removes every order-entry price line, including the parabola line, which is also a price
     * line.
     */
    private void removePriceLines() {
        synchronized (lines) {
            final ListIterator<ChartTraderLine> it = lines.listIterator();
            while (it.hasNext()) { // loop 1
                final ChartTraderLine line = it.next();
                if (line.getLineType() == PriceLineType.price) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Handles "touch" actions on the graph.  This includes picking and dragging "movable" lines.
     *
     * @param event     the actual touch event to handle
     * @param downPoint down point (if any...otherwise null)
     * @return false if event wasn't processed, otherwise true.  (Returning true prevents the graph from panning/zooming until the touch up event is received by the model.)
     */
    boolean onTouch(MotionEvent event, PointF downPoint) {

        // The integer coordinates are used only in the debug log; each handler reads the event
        // itself.
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final boolean debug = isDebugEnabled();

        if (debug) {
            AppLog.debug("onTouchChartTrader x=" + x + "; y=" + y + "; downPoint=" + downPoint + "; event="+event);
        }

        boolean processed = false;

        // Hit testing runs on a copy taken under the lock, not on the model's list.
        final List<ChartTraderLine> lines = copyDisplayedLines();
        // The focused line is found once, before the handler runs, so every handler sees the focus
        // as it stood when the event arrived.
        final ChartTraderLine currentFocusedLine = findFocusedLine(lines);

        if (debug) {
            AppLog.debug(" currentFocusedLine=" + currentFocusedLine);
        }

        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                processed = processDown(event, currentFocusedLine, lines);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move without a down point is ignored and reported as not processed.
                if (downPoint != null) {
                    processed = processMove(event, downPoint, currentFocusedLine, lines);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                processed = processPointerUp(event);
                break;
            case MotionEvent.ACTION_UP:
                processed = processUp(event, downPoint, currentFocusedLine, lines);
                break;
            // Cancel ends any drag and always reports not processed.
            case MotionEvent.ACTION_CANCEL:
                cancelDrag(currentFocusedLine);
                break;
        }

        return processed;

    }

    /**
     * Handles a secondary pointer going up; if it was the active pointer another one takes over.
     */
    private boolean processPointerUp(MotionEvent event) {

        final boolean debug = isDebugEnabled();

        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);

        if (debug) {
            AppLog.debug(" processPointerUp() pointerIndex=" + pointerIndex + "; pointerId=" + pointerId + "; m_activePointerId=" + activePointerId);
        }

        if (pointerId == activePointerId) {
            //get another finger to become the active pointer
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

            // With two pointers, the one that stays takes over: pointer index 0 going up makes
            // index 1 active, and any other index makes index 0 active.
            activePointerId = event.getPointerId(newPointerIndex);
            if (debug) {
                AppLog.debug("  our active pointer going up;  newPointerIndex=" + newPointerIndex + "; m_activePointerId=" + activePointerId);
            }
        }

        // Always reported as processed.
        return true;
    }

    private boolean processDown(MotionEvent event, ChartTraderLine currentFocusedLine, List<ChartTraderLine> lines) {

        final boolean debug = isDebugEnabled();

        final int previousPointerId = activePointerId;
        // Only the first finger down sets the active pointer; later downs keep the current one.
        if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
            //No finger pressed at the moment
            activePointerId = event.getPointerId(0);
        }

        if (debug) {
            AppLog.debug(" processDown() activePointerId: " + previousPointerId + "->" + activePointerId + "; currentFocusedLine=" + currentFocusedLine);
        }

        boolean needToRedraw = false;
        ChartTraderLine newFocusedLine = null;

        final float x = event.getX();
        final float y = event.getY();

        // check if existing focused line was hit.  i.e. should still have focus
        if (currentFocusedLine != null) {
            // The focused line keeps focus if any of its areas was hit.
            if (currentFocusedLine.hitTestAny(x, y)) {
                newFocusedLine = currentFocusedLine;
            }
        }

        if (debug) {
            AppLog.debug("  newFocusedLine=" + newFocusedLine);
        }

        if (newFocusedLine == null) {
            //check if any other line was hit and associate it
            final ChartTraderLine hitLine = findLineAt(lines, x, y);
            if (debug) {
                AppLog.debug("  hitLine=" + hitLine);
            }

            if (hitLine != null && hitLine.isTouchable()) {
                newFocusedLine = hitLine;
            }
        }

        boolean focusChanged = currentFocusedLine != newFocusedLine;
        if (debug) {
            AppLog.debug(" newFocusedLine=" + newFocusedLine + ";  focusChanged=" + focusChanged);
        }

        // On a focus change the copy is walked: unfocused new_line ghost lines are removed from
        // it, the new line is marked touched, and it is marked focused only if movable.
        if (focusChanged && newFocusedLine != null) { // focus has changed, we got a new focused line

            final ListIterator<ChartTraderLine> it = lines.listIterator();

            while (it.hasNext()) {

                final ChartTraderLine line = it.next();

                final boolean movable = line.isMovable();
                final boolean focused = line == newFocusedLine;

                if (!focused && line.getLineType() == PriceLineType.new_line) {
                    // remove special "ghost" line when it is not focused
                    it.remove();
                    continue;
                }

                line.setTouched(focused);
                line.setFocused(focused && movable); // focused for only movable lines

            }
            needToRedraw = true;
        }

        if (newFocusedLine != null) {

            // A hitTest hit records the line, touches it and, if movable, starts a drag. Otherwise
            // a hitTestAny hit only records and touches it, and the line's button hover state is
            // updated from the point.
            final boolean hit = newFocusedLine.hitTest(x, y);
            if (hit) {
                focusedLine = newFocusedLine;
                newFocusedLine.setTouched(true);
                if (newFocusedLine.isMovable()) {
                    draggedLine = newFocusedLine;
                    needToRedraw = true;
                }
            } else {

                if (newFocusedLine.hitTestAny(x, y)) {
                    focusedLine = newFocusedLine;
                    newFocusedLine.setTouched(true);
                }

                //update buttons Hover state
                newFocusedLine.updateButtonHits(x, y);
                needToRedraw = true;
            }


        }

        if (needToRedraw) {
            notifyListeners();
        }

        // True whenever some line is the candidate after the down, which per onTouch holds off
        // chart panning until the up.
        return newFocusedLine != null;
    }

    private boolean processMove(MotionEvent event, PointF downPoint, ChartTraderLine currentFocusedLine, List<ChartTraderLine> lines) {

        // Reads the active pointer's position; if that pointer is not in the event, index 0 is
        // used and an error is logged.
        int pointerIndex = event.findPointerIndex(activePointerId);
        if (pointerIndex == MotionEvent.INVALID_POINTER_ID) {
            AppLog.error("  processMove() INVALID_POINTER_ID -> pointerIndex=0; m_activePointerId=" + activePointerId);
            pointerIndex = 0;
        }

        final float x = event.getX(pointerIndex);
        final float y = event.getY(pointerIndex);

        // dy is measured from the gesture's down point, not from the previous move.
        final float dy = y - downPoint.y;

        if (isDebugEnabled()) {
            AppLog.debug("  processMove() dy=" + dy + "; m_activePointerId=" + activePointerId + " -> pointerIndex=" + pointerIndex + "; currentFocusedLine=" + currentFocusedLine);
        }

        // Once the finger leaves a focused line that has a side, its touched state and the
        // focusedLine field are cleared; side-less lines keep both.
        if (focusedLine != null && focusedLine.getSide() != OrderSide.NONE) {
            //Remove line focus when not over the focused line - except for lines without a side
            final ChartTraderLine newFocusedLine = findLineAt(lines, x, y);
            if (newFocusedLine != focusedLine) {
                //We are not over the line at this point, remove hover state from touched
                focusedLine.setTouched(false);
                focusedLine = null;
            }
        }


        // During a drag the focused line moves by dy, converted with barWidth, yScaler and the
        // price rule, and the event is consumed.
        if (draggedLine != null && currentFocusedLine != null) {
            currentFocusedLine.onDrag(dy, barWidth, yScaler, priceRule);
            notifyListeners();
            return true;
        }
        // Without a drag listeners are still notified; the move is consumed only while the focused
        // line stays touched, updating its button hover.
        if (currentFocusedLine != null) {
            notifyListeners();
            if (currentFocusedLine.isTouched()) {
                currentFocusedLine.updateButtonHits(x, y);
                return true;
            }
        }

        return false;
    }

    private boolean processUp(MotionEvent event, PointF downPoint, ChartTraderLine currentFocusedLine, List<ChartTraderLine> lines) {
        boolean processed = false;
        // Without a down point nothing runs and false is returned; activePointerId is then left as
        // it was.
        if (downPoint != null) {

                int pointerIndex = event.findPointerIndex(activePointerId);

                if (isDebugEnabled()) {
                    AppLog.debug("   processUp() m_activePointerId=" + activePointerId + " -> pointerIndex=" + pointerIndex + "; currentFocusedLine=" + currentFocusedLine);
                }

                if (pointerIndex == MotionEvent.INVALID_POINTER_ID) {
                    AppLog.info("  INVALID_POINTER_ID -> pointerIndex=0");
                    pointerIndex = 0;
                }

                // The gesture ends here, so the next down picks a new active pointer.
                activePointerId = MotionEvent.INVALID_POINTER_ID;

                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                final float dy = y - downPoint.y;

                final ChartTraderLine newFocusedLine = findLineAt(lines, x, y);
                // A line still marked touched under the lift point counts as a long press; this
                // must be read before the loop below clears every touched flag.
                final boolean fromLongPress = newFocusedLine != null && newFocusedLine.isTouched();

                for (ChartTraderLine line : lines) {
                    line.setTouched(false);
                }

                // Ending a drag: the line settles at dy, is enabled again, and listeners get the
                // event with order-entry updates ignored.
                if (draggedLine != null) {
                    if (currentFocusedLine != null) {
                        currentFocusedLine.onFinishDrag(dy, barWidth, yScaler, priceRule);
                        currentFocusedLine.setDisabled(false);
                        endDrag(event, currentFocusedLine);
                        draggedLine = null;
                        return true;
                    }
                    // A drag with no focused line just ends, and false is returned.
                    draggedLine = null;

                } else {
                    // A long press ends on the line under the finger, and any focused line's
                    // button hover is cleared.
                    if (fromLongPress) {
                        endDrag(event, newFocusedLine);
                        if (currentFocusedLine != null) {
                            currentFocusedLine.updateButtonHits(MotionEvent.INVALID_POINTER_ID, MotionEvent.INVALID_POINTER_ID);
                        }
                        return true;
                    }

                    // Otherwise a tap counts only if it lands on one of the focused line's side
                    // buttons, that is, the touched line reports a pressed side after its hover is
                    // updated at the lift point.
                    if (currentFocusedLine != null) {
                        currentFocusedLine.updateButtonHits(x, y);
                        processed = currentFocusedLine.isTouched() && currentFocusedLine.getPressedSide() != null;
                        if (processed) {
                            endDrag(event, currentFocusedLine);
                        }
                        // Hover is cleared by passing the invalid pointer id as both coordinates.
                        currentFocusedLine.updateButtonHits(MotionEvent.INVALID_POINTER_ID, MotionEvent.INVALID_POINTER_ID);
                        if (processed) return true;
                    }
                }
        }
        return processed;
    }

    /**
     * Clean up line states and send change notifications
     */
    private void endDrag(MotionEvent event, ChartTraderLine line) {
        // Only live order lines lose focus after a drag; price lines stay focused.
        if (line.getLineType() == PriceLineType.order) {
            line.setFocused(false);
        }
        line.setTouched(false);
        // Listeners receive both the line and the event while order-entry updates are suppressed.
        notifyIgnoringOe(event, line);
    }

    /**
     * Stop the "intent" of any current drag.
     */
    private void cancelDrag(ChartTraderLine currentFocusedLine) {
        // Cancel ends the gesture and undoes the focused line's drag.
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (currentFocusedLine != null) {
            currentFocusedLine.onCancelDrag(barWidth, yScaler, priceRule);
            currentFocusedLine.setTouched(false);
            // Listeners get a null line and event, with order-entry updates suppressed.
            notifyIgnoringOe(null, null);
            currentFocusedLine.updateButtonHits(MotionEvent.INVALID_POINTER_ID, MotionEvent.INVALID_POINTER_ID);
        }
        draggedLine = null;
    }

    /**
     * set OE ignore flag to activate updates suppression for chart trader line
     */
    private void notifyIgnoringOe(MotionEvent event, ChartTraderLine currentFocusedLine) {
        // The flag covers only the synchronous listener calls; work a listener schedules for later
        // sees it cleared.
        ignoreOeUpdates = true;
        notifyListeners(currentFocusedLine, event);
        ignoreOeUpdates = false;
    }

    /**
     * Returns topmost touchable line at (x,y)
     */
    private ChartTraderLine findLineAt(List<ChartTraderLine> lines, float x, float y) {
        //Do in reverse as to get the line "on top"
        for (int i = lines.size() - 1; i >= 0; i--) {
            final ChartTraderLine line = lines.get(i);
            final boolean hit = line.hitTestAny(x, y);
            // A hit on an untouchable line does not stop the search, so a touchable line beneath
            // it can still be found.
            if (hit && line.isTouchable()) {
                return line;
            }
        }
        return null;
    }

    /**
     * Looks through all lines, not just displayed ones; the first focused line in list order is
     * returned.
     */
    ChartTraderLine getFocusedLine() {
        return findFocusedLine(getLinesCopy());
    }

    private ChartTraderLine findFocusedLine(List<ChartTraderLine> lines) {
        for (int i = 0, n = lines.size(); i < n; i++) {
            final ChartTraderLine line = lines.get(i);
            if (line.isFocused()) {
                return line;
            }
        }
        return null;
    }

    /**
     * Creates the alert listener and subscribes it to the account's alerts.
     */
    public void setAlertSource(Account acct) {
        // Each call creates and subscribes a new listener.
        alertListener = new AlertListener();
        alertSource.subscribe(acct, alertListener);
    }

    /**
     * Unsubscribe from alerts if we have a subscription
     */
    public void unsubscribeForAlerts() {
        if (alertListener != null) {
            AppLog.debug("unsubscribeForAlerts...");
            // This acts only if setAlertSource created a listener.
            alertSource.unsubscribeAll();
        }
    }

    /**
     * Listen to changes that occur on our lines, as well as interested touch events.
     */
    public static interface ChartTraderLineListener {
        /**
         * Called with a line and event when a touch ends on a line, and with nulls for general
         * change notifications.
         */
        void onLineTouch(ChartTraderLine line, MotionEvent ev);
    }

    public void addListener(ChartTraderLineListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChartTraderLineListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        notifyListeners(null, null);
    }

    private void notifyListeners(ChartTraderLine line, MotionEvent ev) {
        // Listeners run on the calling thread, in the order they were added.
        for (ChartTraderLineListener cl : listeners) {
            cl.onLineTouch(line, ev);
        }
    }

    /**
     * Allow us to keep track of the y-scaler.
     * (Important when dragging order lines.)
     */
    void setYScaler(Scaler yScaler) {
        // In price select mode with no lines yet, the arrival of a scaler rebuilds the lines from
        // the saved order-entry data, because guessed prices can fall back to the scaler.
        this.yScaler = yScaler;

        if ((chartMode == ChartMode.priceSelect) && lines.isEmpty()) {
            syncWithDataHolder();
        }
    }

    private void syncWithDataHolder() {
        if (isDebugEnabled()) {
            AppLog.debug(" sync with OE after getting chart response: m_dataHolder=" + dataHolder);
        }
        // Does nothing before the first onOeChange has saved a data holder.
        if (dataHolder != null) {
            // Replayed with no parent order id and no contract order, so the edited order and
            // contract-based rule stay as they are.
            onOeChange(dataHolder, null, null);
        }
    }

    /**
     * Handle update to order entry lines.
     */
    public void onOeChange(OrderEntryDataHolder dataHolder, Long parentOrderId, ContractOrder contractOrder) {

        // Saved before any check, so syncWithDataHolder can replay it later.
        this.dataHolder = dataHolder;

        // Order rules update the price rule first, then a contract order does, each built on the
        // previous formatter.
        final app.control.PriceFormatter orderRules = dataHolder.getOrderRules();
        if (orderRules != null) {
            priceRule = new PriceFormatter(orderRules, priceRule);
        }
        if (contractOrder != null) {
            updatePriceRule(contractOrder);
        }

        final boolean debug = isDebugEnabled();

        // Without order rules no lines are built, even though a contract order may already have
        // changed the price rule.
        if (orderRules == null) {
            //return earlier - there is no points to create lines on graph
            if (debug) {
                AppLog.error("ChartTraderModel.onOeChange() IGNORED - since priceRule==null");
            }
            return;
        }

        // While a line change is being announced the update is ignored, after the price rule has
        // already been updated.
        if (ignoreOeUpdates) {
            return;
        }

        // Only the first edited order id is taken, and its existing lines are dropped; a later,
        // different id does not replace it.
        if (this.parentOrderId == null && parentOrderId != null) {
            // drop lines of the order now being edited
            synchronized (lines) {
                final ListIterator<ChartTraderLine> it = lines.listIterator();
                while (it.hasNext()) {
                    final ChartTraderLine line = it.next();
                    if (AppLog.equal(line.getOrderId(), parentOrderId)) {
                        it.remove();
                    }
                }
            }
            this.parentOrderId = parentOrderId;
        }

        // The focused line's type is read before the price lines are removed, so focus can pass to
        // the rebuilt line of the same type.
        final ChartTraderLine currentFocusedLine = getFocusedLine();
        final OrderPriceType focusedLinePriceType = currentFocusedLine != null ? currentFocusedLine.getType() : null;

        removePriceLines();

        // The holder's quantity, price, trigger and amount values feed the limit, stop, trigger
        // and price cap lines respectively, as the switch below shows.
        final Object limitPriceObj = dataHolder.getQuantityValue();
        final Object stopPriceObj = dataHolder.getPriceValue();
        final Object triggerPriceObj = dataHolder.getTriggerValue();
        final Object priceCapObj = dataHolder.getAmountValue();

        final char sideChar = dataHolder.getSideKey();

        final OrderSide side = OrderSide.fromCode(sideChar);

        final OrderType orderTypeToken = dataHolder.getOrderType();

        if (debug) {
            AppLog.debug("ChartTraderModel.onOeChange() limitPriceObj=" + limitPriceObj + "; stopPriceObj=" + stopPriceObj + "; triggerPriceObj=" + triggerPriceObj +
                    "; priceCapObj=" + priceCapObj + "; sideChar=" + sideChar + "; side=" + side + "; orderTypeToken=" + orderTypeToken +
                    "; focusedLinePriceType=" + focusedLinePriceType + "; focusedLine=" + currentFocusedLine);
        }

        // Compared with the previous call, so the first call with a non-null type counts as a
        // change.
        boolean orderTypeChanged = currentOrderType != orderTypeToken;
        currentOrderType = orderTypeToken;

        final List<OrderPriceType> linePriceTypes = getLinePriceTypes(orderTypeToken);
        if (debug) {
            AppLog.debug(" linePriceTypes=" + linePriceTypes);
        }
        if (linePriceTypes != null) {
            OrderPriceType newFocusedLinePriceType = focusedLinePriceType;

            // A new order type, or no previous focus, focuses the primary line; moving from LIMIT
            // to STOP_LIMIT focuses the stop line.
            if (orderTypeChanged || newFocusedLinePriceType == null) {
                newFocusedLinePriceType = linePriceTypes.get(0);
                if (debug) {
                    AppLog.debug(" autofocus primary line: " + newFocusedLinePriceType);
                }
            }

            // Loop through and add all the lines.
            for (int i = linePriceTypes.size() - 1; i >= 0; i--) {

                // The loop runs from the last type to the first, so the primary line is added last
                // and is the only highlighted one.
                final boolean needHighlight = (i == 0);
                final OrderPriceType linePriceType = linePriceTypes.get(i);

                Double price;

                switch (linePriceType) {
                    case limit:
                        price = (Double) limitPriceObj;
                        break;
                    case stop:
                        price = (Double) stopPriceObj;
                        break;
                    case trigger:
                        price = (Double) triggerPriceObj;
                        break;
                    case priceCap:
                        price = (Double) priceCapObj;
                        break;
                    default:
                        price = null;
                }

                if (debug) {
                    AppLog.debug("  linePriceType=" + linePriceType + "; linePrice=" + price);
                }

                boolean isDisabled = false;
                // A missing price is guessed, and a line with a guessed price is shown disabled.
                if (isMissing(price)) {
                    price = guessPrice(i == 0, side);
                    if (price != null) {
                        isDisabled = true; // "faded"
                    }
                }

                if (!isMissing(price)) { // a known or guessed price is added as a line
                    // A line being dragged is put back as it is rather than rebuilt, so its drag
                    // continues; it is not refocused here.
                    if (draggedLine != null && draggedLine.getType() == linePriceType) {
                        synchronized (lines) {
                            lines.add(draggedLine);
                        }
                        if (debug) {
                            AppLog.debug("       re-add dragged line " + draggedLine);
                        }
                    } else {
                        final ChartTraderLine newLine = addPriceLine(side, linePriceType, price, needHighlight, isDisabled);
                        // Only the line of the chosen type gets focus.
                        if (newFocusedLinePriceType == linePriceType) {
                            newLine.setFocused(true);
                        }
                        if (debug) {
                            AppLog.debug("       add line " + newLine);
                        }
                    }

                }
            }
            notifyListeners();
        } else {
            // No lines are built and listeners are not notified.
            AppLog.warn("unsupported ChartTraderLineOrderType: orderTypeToken=" + orderTypeToken);
        }
    }

    public void updatePriceRule(ContractOrder contractOrder) {
        priceRule = new PriceFormatter(contractOrder, priceRule);
    }

    private boolean isMissing(Double price) {
        // A null price, or one the price formatter rejects, counts as missing.
        return AppLog.isNull(price) || !app.control.PriceFormatter.isValidPrice(price);
    }

    /**
     * Tries the last price, then the close price, then the middle of the chart's visible range; a
     * secondary line is then moved halfway towards a chart edge.
     */
    private Double guessPrice(boolean isDominantPrice, OrderSide side) {
        final boolean debug = isDebugEnabled();
        if (debug) {
            AppLog.debug("       guess the price from chart isDominantPrice=" + isDominantPrice + "; side=" + side + "; m_lastYScaler=" + yScaler);
        }
        String priceStr = null;
        Double price = null;
        if (quote != null) {
            priceStr = quote.getLastPrice();
            if (debug) {
                AppLog.debug("        lastPriceStr=" + priceStr);
            }
            if (AppLog.isEmpty(priceStr)) {
                // fall back to the close price
                priceStr = quote.getClosePrice();
                if (debug) {
                    AppLog.debug("        closePriceStr=" + priceStr);
                }
            }

            // A leading "C" is cut before parsing, so "C12.50" becomes "12.50".
            if (AppLog.isNotEmpty(priceStr) && priceStr.startsWith("C")) {
                priceStr = priceStr.substring(1); // cut the leading C
                if (debug) {
                    AppLog.debug("         cut C prefix; lastPriceStr=" + priceStr);
                }
            }
        }
        if (AppLog.isNotEmpty(priceStr)) {
            price = priceRule.parsePrice(priceStr);
            if (debug) {
                AppLog.debug("          parsed price=" + price);
            }
        }
        if (isMissing(price) && yScaler != null) {
            // fall back to the chart's mid price
            final double min = yScaler.getSrcMin() ;
            final double max = yScaler.getSrcMax() ;
            if (debug) {
                AppLog.debug("        min=" + min + "; max=" + max);
            }
            // Scaler values are prices times barWidth, so the middle of the source range is
            // divided by it: min 9800, max 10200 and barWidth 100 give 100.
            final Double chartMidPrice = (min + max) / barWidth / 2D;
            if (debug) {
                AppLog.debug("         chart mid price=" + chartMidPrice);
            }
            price = priceRule.normalizePrice(chartMidPrice);
            if (debug) {
                AppLog.debug("          after  apply price rule step: price=" + price);
            }
        }
        // Only a secondary line is moved, and only when there is a scaler and a known price.
        if (!isDominantPrice && !isMissing(price) && yScaler != null) {
            // move a secondary line using the current chart view range
            final double min = yScaler.getSrcMin();
            final double max = yScaler.getSrcMax();
            if (debug) {
                AppLog.debug("        min=" + min + "; max=" + max);
            }
            double nonDominantPrice;
            if (side == null || side == OrderSide.NONE) {
                nonDominantPrice = price;
            } else {
                // long side: halfway to the bottom of the chart, otherwise halfway to the top
                if (side.isLong()) {
                    // Long side, halfway to the chart bottom: price 100, min 9000 and barWidth 100
                    // give (100 + 90) / 2 = 95.
                    nonDominantPrice = (price + (min / barWidth)) / 2D;
                } else {
                    // Otherwise halfway to the chart top: price 100, max 11000 and barWidth 100
                    // give (100 + 110) / 2 = 105.
                    nonDominantPrice = (price + max / barWidth) / 2D;
                }
            }
            if (debug) {
                AppLog.debug("           nonDominantPrice=" + nonDominantPrice);
            }
            // Rounded by the price rule before it is returned.
            price = priceRule.normalizePrice(nonDominantPrice);
        }
        return price;
    }

    /**
     * Focus on the last price line of the given type.
     */
    public void focusLineOfType(OrderPriceType lineType) {
        // If several price lines share the type, the last one wins; when none matches, focus stays
        // as it was, but listeners are still notified.
        synchronized (lines) {
            //Make sure only the requested line is focused
            ChartTraderLine focusedLine = null;
            for (ChartTraderLine line : lines) {
                if (line.getLineType() == PriceLineType.price) {
                    if (line.getType() == lineType) {
                        focusedLine = line;
                    }
                }
            }

            if (focusedLine != null) {
                for (ChartTraderLine line : lines) {
                    final boolean focusLine = line == focusedLine;
                    line.setFocused(focusLine);
                }
                this.focusedLine = focusedLine;
            }
        }
        notifyListeners();
    }

    /**
     * Whether the chart trader can place orders on the record's contract: it needs a known,
     * tradable security type (indices and unknown types are chart-only) that is not halted.
     */
    public static boolean isTraderSupported(OrderRecord record) {
        if (record == null || record.isHalted()) {
            return false;
        }
        final String secType = record.getSecType();
        return secType != null && !secType.isEmpty() && !"IND".equals(secType);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Resets dragging state of all order lines.
     */
    public void cancelActiveOrderLines() {
        synchronized (lines) {
            for (ChartTraderLine line : lines) {
                if (line.getLineType() == PriceLineType.order) {
                    // resetDrag runs under the lock on every live order line.
                    line.resetDrag();
                }
            }
        }
    }

    public double normalizePrice(double price) {
        return priceRule.normalizePrice(price);
    }

    public String formatPrice(double price) {
        return priceRule.format(price);
    }

    /**
     * Checks for supported contract type.
     *
     * @return true if the quote record represents a supported contract type for charting.
     */
    public static boolean isSupportedContract(OrderRecord rec) {
        if (rec == null) {
            return false;
        }
        // Combos, bonds, indices, unknown security types and quotes without a valid flag are
        // rejected; a null validity flag counts as false.
        final boolean isCombo = rec.getContract().isCombo();
        final ContractInfo contractInfo = ContractInfo.fromKey(rec.getSecType());
        final boolean isBond = ContractInfo.BOND == contractInfo;
        final boolean isIndex = ContractInfo.INDEX == contractInfo;

        if (isDebugEnabled()) {
            AppLog.debug("ChartTraderModel.isSupportedContract() isCombo=" + isCombo + "; isBond=" + isBond + "; isIndex=" + isIndex);
        }
        return !isCombo && !isBond && !isIndex && contractInfo != ContractInfo.NONE && AppLog.orDefault(rec.isQuoteValid(), false);
    }

    /**
     * Maps the line price types of an order type to price field keys.
     */
    public static ArrayList<FieldKeys.Key> getPriceButtonTypes(OrderType orderTypeToken) {
        // Types without lines give an empty list. Trigger maps to the stop price key and price cap
        // to the limit price key, so TRAILING_LIMIT gives STOP_PRICE, then LIMIT_PRICE.
        final List<OrderPriceType> priceTypes = ChartTraderModel.getLinePriceTypes(orderTypeToken);
        final ArrayList<FieldKeys.Key> res = new ArrayList<FieldKeys.Key>();
        if (priceTypes != null) {
            for (OrderPriceType type : priceTypes) {

                switch (type) {
                    case limit:
                        res.add(FieldKeys.LIMIT_PRICE);
                        break;
                    case stop:
                        res.add(FieldKeys.STOP_PRICE);
                        break;
                    case trigger:
                        res.add(FieldKeys.STOP_PRICE);
                        break;
                    case priceCap:
                        res.add(FieldKeys.LIMIT_PRICE);
                        break;
                    default:
                }
            }
        }
        return res;
    }

    /**
     * Rebuilds the order-entry lines once chart data arrives, then adds the parabola line if the
     * toggle is on; listeners are notified a second time only when that line was added.
     */
    public void onChartResponse() {
        syncWithDataHolder();
        if (shouldAddParabolaLine()) {
            notifyListeners();
        }
    }

    public void onParabolaToggle() {
        // The result is ignored and listeners are not notified here.
        shouldAddParabolaLine();
    }

    private boolean shouldAddParabolaLine() {
        // True only when the toggle is on and a new parabola line was added.
        return autoParabola && addParabolaLine();
    }

    /**
     * Adds the side-less parabola price line if it is not there yet.
     */
    private boolean addParabolaLine() {
        // Added only once: an existing side-less price line blocks a second. Its price is guessed
        // as a primary price, order line drags are reset, and the new line is highlighted and
        // focused.
        if (findParabolaLine() == null) {
            final Double price = guessPrice(true, OrderSide.NONE);
            if (price != null) {
                cancelActiveOrderLines();
                addPriceLine(OrderSide.NONE, OrderPriceType.limit, price, true, false).setFocused(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the parabola price line, if any.
     */
    private void removeParabolaLine() {
        ChartTraderLine parabolaLine = findParabolaLine();
        if (parabolaLine != null) {
            removeLine(parabolaLine);
        }
    }

    /**
     * @return the side-less price line, or null
     */
    private ChartTraderLine findParabolaLine() {
        for (ChartTraderLine line : getLinesCopy()) {
            // The parabola line is recognized only as a price line whose side is NONE.
            if (line.getLineType() == PriceLineType.price && line.getSide() == OrderSide.NONE) {
                return line;
            }
        }
        return null;
    }

    /**
     * Toggle the parabola mode on and off
     */
    public void setAutoParabola(boolean state) {
        autoParabola = state;
        if (autoParabola) {
            addParabolaLine();
        } else {
            removeParabolaLine();
        }
        // Order lines follow the toggle either way; listeners are not notified here,
        // toggleAutoParabola does that.
        updateOrderLines(state);
    }

    private void removeLine(ChartTraderLine parabolaLine) {
        synchronized (lines) {
            // Removed from both lists under the lock.
            lines.remove(parabolaLine);
            displayedLines.remove(parabolaLine);
        }

    }

    /**
     * Toggle parabola state between on and off
     */
    public void toggleAutoParabola() {
        setAutoParabola(!autoParabola);
        notifyListeners();
    }

    /**
     * Once parabola toggle is on all active order lines become non-movable, non-touchable and faded; as when they are
     * made (syncWithOrders), they are movable only in chart trader mode and faded in price select mode
     */
    private void updateOrderLines(boolean state) {
        final boolean isChartTrader = chartMode == ChartMode.chartTrader;
        for (ChartTraderLine line : getLinesCopy()) {
            if (line.getLineType() == PriceLineType.order) {
                line.setFaded(chartMode == ChartMode.priceSelect || (isChartTrader && state));
                line.setTouchable(isChartTrader && !state);
                line.setMovable(isChartTrader && !state);
            }
        }
    }

    /**
     * Fills bounds with the estimated max and min prices, if known.
     */
    boolean getParabolaBounds(final ChartData chartData, double bounds[]) {
        // bounds needs at least two slots: index 0 gets the estimated max and index 1 the min. The
        // start tick is also fixed on this path.
        if (midPrice != null && estMaxPrice != null && estMinPrice != null) {
            initStartTick(chartData);
            bounds[0] = estMaxPrice;
            bounds[1] = estMinPrice;
            return true;
        }
        return false;
    }

    /**
     * Draw parabola  on chart
     */
    void paint(Canvas canvas, Paint paint, Paint fogPaint, ChartSlice chartSlice, ChartData chartData, ChartColors chartColors) {
        // Nothing is drawn until a mid price and a side exist.
        if (midPrice != null) {
            if (side != null) {
                initStartTick(chartData);
                // The chart's min value is passed on as the factor drawParabola multiplies prices
                // by before scaling them to pixels.
                final long time = chartData.getMinValue();
                final Scaler xScaler = chartSlice.getPrimaryScaler();
                float x = xScaler.toPixelExact(parabolaStartTickIndex);
                final int tickIndex = chartSlice.getXMax();
                final Scaler yScaler = chartSlice.getScaler();
                final int height = chartSlice.getHeight();
                final int top = chartSlice.getYMin();
                // A vertical line at the start tick, from the slice height to its top, is drawn
                // with the fog paint.
                final Path path = new Path();
                path.moveTo(x, height);
                path.lineTo(x, top);
                canvas.drawPath(path, fogPaint);
                drawParabola(canvas, paint, chartColors, time, xScaler, yScaler, tickIndex);
            }
        }
    }

    private void drawParabola(Canvas canvas, Paint paint, ChartColors chartColors, long time, Scaler xScaler, Scaler yScaler, int tickIndex) {
        if (estMaxPrice != null && estMinPrice != null) {

            final long rightSideTickIndex = xScaler.toValue(tickIndex);
            // The number of ticks from the start bar to the right edge sets the parabola's length.
            final int ticksNumber = (int) (rightSideTickIndex - parabolaStartTickIndex);

            // With fewer than three ticks between the start tick and the right edge, the parabola
            // is not drawn.
            if (ticksNumber <= 2) {
                AppLog.warn("Error: not enough bars to paint parabola: " + ticksNumber + "; parabolaStartTickIndex=" + parabolaStartTickIndex + "; rightSideTickIndex=" + rightSideTickIndex);
                return;
            }

            // Distances from the mid price to the estimated max and min; each branch reaches its
            // distance at the last tick.
            final double upEnd = estMaxPrice - midPrice;

            final double downEnd = midPrice - estMinPrice;


            // The coefficient makes sqrt(ticks / coeff) equal the full distance at the last tick:
            // 10 ticks and an up distance of 5 give 0.4, and sqrt(10 / 0.4) = 5.
            final double upCoeff = ticksNumber / (upEnd * upEnd);
            final double downCoeff = ticksNumber / (downEnd * downEnd);

            // One point per half tick: n ticks give 2n + 1 points, so 10 ticks give 21.
            final int newParabolaPointCount = ticksNumber * 2 + 1;
            if (parabolaPointCount != newParabolaPointCount) {
                parabolaPointCount = newParabolaPointCount;

                parabolaXs = new float[parabolaPointCount];
                parabolaUpperYs = new float[parabolaPointCount];
                parabolaLowerYs = new float[parabolaPointCount];
            }

            final int lastIndex = parabolaPointCount - 1;
            for (int i = 0; i < parabolaPointCount; i++) {
                // Point i sits i / 2 ticks after the start.
                final float tickOffset = i / 2F;
                parabolaXs[i] = xScaler.toPixelExact(parabolaStartTickIndex + tickOffset);

                final double xi = tickOffset;
                final double upAngle = Math.sqrt(xi / upCoeff);
                parabolaUpperYs[i] = yScaler.toPixelExact((float) ((midPrice + upAngle) * time));
                final double downAngle = Math.sqrt(xi / downCoeff);
                parabolaLowerYs[i] = yScaler.toPixelExact((float) ((midPrice - downAngle) * time));
            }

            // upper branch from right to left, then lower branch from left to right
            final Path path = new Path();
            // Even indices are path points and odd ones are quad control points, which is why both
            // loops step by two.
            path.moveTo(parabolaXs[lastIndex], parabolaUpperYs[lastIndex]);
            for (int i = lastIndex; i >= 2; i -= 2) {
                path.quadTo(parabolaXs[i - 1], parabolaUpperYs[i - 1], parabolaXs[i - 2], parabolaUpperYs[i - 2]);
            }
            for (int i = 0; i < parabolaPointCount - 2; i += 2) {
                path.quadTo(parabolaXs[i + 1], parabolaLowerYs[i + 1], parabolaXs[i + 2], parabolaLowerYs[i + 2]);
            }

            // The gradient runs vertically from the upper to the lower branch at the right edge.
            // The path is filled, then outlined in translucent gray, and the paint is left with no
            // shader and the FILL_AND_STROKE style.
            Shader shader = new LinearGradient(0, parabolaUpperYs[lastIndex], 0, parabolaLowerYs[lastIndex], getGradientColors(chartColors), GRADIENT_STOPS, Shader.TileMode.REPEAT);
            paint.setShader(shader);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ViewUtils.withAlpha(Color.GRAY, 100));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }
    }

    /**
     * Three colour gradient fill for the parabola, built once from the side of the position.
     */
    private int[] getGradientColors(ChartColors chartColors) {
        if (gradientColors == null) {
            final int longColor = chartColors.getLongColor();
            final int shortColor = chartColors.getShortColor();
            final boolean isLong = side.isLong();
            // The first colour is the side's own, the last is the opposite side's, and the middle
            // is transparent; both ends get alpha 70.
            final int endColor = isLong ? shortColor : longColor;

            gradientColors = new int[]{ViewUtils.withAlpha(isLong ? longColor : shortColor, 70), ViewUtils.withAlpha(Color.TRANSPARENT, 0), ViewUtils.withAlpha(endColor, 70)};
        }
        return gradientColors;
    }

    private void initStartTick(ChartData chartData) {
        if (parabolaStartTickIndex == null) {
            // With 250 bars the parabola starts at index 249.
            parabolaStartTickIndex = chartData.getBarCount() - 1;
        }
    }

    /**
     * Forwards each alert change to onAlertsUpdate and then notifies listeners; a failed request
     * is only logged.
     */
    private class AlertListener implements OrdersListener {

        @Override
        public void ordersChanged(OrderIdList orderIds, boolean isSnapshot) {
            if (ChartTraderModel.isDebugEnabled()) {
                AppLog.debug("AlertListener.ordersChanged() isSnapshot=" + isSnapshot + "; orderIds=" + orderIds);
            }
            onAlertsUpdate(orderIds, isSnapshot);
            notifyListeners();
        }

        @Override
        public void requestFailed(String message) {
            AppLog.warn("AlertListener.requestFailed() message=" + message);
        }

    }

}
