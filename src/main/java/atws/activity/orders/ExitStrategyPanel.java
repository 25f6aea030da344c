/*
 * Runs the exit-strategy screen, which attaches a profit-taker and a stop-loss to a parent order
 * or an open position, shown over a chart. bind wires the views, creates an order model if the
 * presenter has none, and builds one AttachOrderPanel per side. Each panel reads and writes that
 * side's AttachedOrderBuilder held by the presenter, and its price changes through held step
 * buttons or through touches on chart lines. loadOrderData sets the size and currency that both
 * panels use to turn a price distance into a profit or loss amount. Button states and the preview
 * row follow the presenter's state and whether the record is a snapshot.
 */
package atws.activity.orders;

import columns.ColumnIds;
import columns.ColumnSpec;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import app.chart.PriceProbability;
import app.control.MarketDataUtils;
import app.control.OrderRecord;
import control.OrderSide;
import control.PriceLimits;
import app.orders.Order;

import utils.AppLog;
import utils.LocaleConfig;

import atws.app.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.order.AttachedOrderBuilder;
import atws.shared.activity.order.OrderData;
import atws.shared.activity.order.PriceHeader;
import atws.shared.activity.snapshot.SnapshotDialog;
import atws.shared.chart.ChartHost;
import atws.shared.chart.ChartController;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.chart.OrderPriceType;
import atws.shared.chart.PriceFormatter;
import atws.shared.resources.ResourceStrings;
import atws.shared.model.OrderModel;
import atws.shared.ui.component.ArrowDrawable;
import atws.shared.util.ViewUtils;

import java.text.NumberFormat;

public class ExitStrategyPanel extends ChartHost {

    /**
     * Shared by both panels and fixed to exactly two fraction digits in the static block, so
     * refreshViews can drop a trailing .00 ending.
     */
    private static final NumberFormat amountFormat = NumberFormat.getNumberInstance(LocaleConfig.LOCALE);

    static {
        amountFormat.setMinimumFractionDigits(2);
        amountFormat.setMaximumFractionDigits(2);
    }

    /**
     * Fields the order model is built with; used only when bind has to create a new model.
     */
    private static final ColumnSpec columnSpec = new ColumnSpec(
            ColumnIds.SYMBOL,
            ColumnIds.POSITION,
            ColumnIds.AVG_COST,
            ColumnIds.LAST,
            ColumnIds.LAST_TIME,
            ColumnIds.PNL,
            ColumnIds.DAY_REALIZED_PNL,
            ColumnIds.UNREALIZED_PNL,
            ColumnIds.TRADE_UNREALIZED_PNL,
            ColumnIds.TRADE_REALIZED_PNL,
            ColumnIds.TOTAL_REALIZED_PNL,
            ColumnIds.BID_SIZE,
            ColumnIds.BID,
            ColumnIds.ASK,
            ColumnIds.ASK_SIZE,
            ColumnIds.OPEN_CLOSE,
            ColumnIds.BID_NET,
            ColumnIds.HIGH,
            ColumnIds.LOW,
            ColumnIds.BOUGHT,
            ColumnIds.SOLD,
            ColumnIds.TIME,
            ColumnIds.BID_EXCHANGE,
            ColumnIds.ASK_EXCHANGE
    );

    /**
     * Set in bind and read by every other method, so bind must run first.
     */
    private ExitStrategyActivity activity;

    /**
     * Zero means the exit is for a position with no parent order. loadOrderData then reads the
     * size from the record, and adjustPrice skips its parent-price guard.
     */
    private long parentId;

    private ExitStrategyPresenter subscription;

    private PriceHeader previewPanel;

    private View priceSelectHeader;

    private View.OnClickListener priceSelectClickListener;

    /**
     * Quantity that turns a price distance into a money amount. It stays 0 until loadOrderData
     * sets it from the parent order size or the absolute position.
     */
    private double activeSize;

    /**
     * Currency text appended to each amount; empty until loadOrderData runs.
     */
    private String currency = "";

    private View disclaimer;

    private View advanced;

    private View createOrders;

    /**
     * One panel per side; both must exist before loadOrderData, which redraws them.
     */
    private AttachOrderPanel profitTakerPanel;

    private AttachOrderPanel stopLossPanel;

    /**
     * Must be called before any other method here. The order of steps matters: panels before price
     * refresh, the click listener before the preview row, and panels before loadOrderData.
     */
    public void bind(final ExitStrategyActivity activity, View panelView, long parentId) {
        this.activity = activity;
        this.parentId = parentId;
        super.init(activity, panelView);

        subscription = activity.getSubscription();
        // The presenter keeps its order model across binds, so a model is created only the first
        // time. The override passes each record update on to the presenter after the base update.
        if (subscription.getOrderModel() == null) {
            final OrderModel orderModel = new OrderModel(activity, columnSpec) {
                @Override
                public void updateFromRecord(OrderRecord cd) {
                    super.updateFromRecord(cd);
                    subscription.onRecordChanged();
                }
            };
            subscription.setOrderModel(orderModel);
        }
        profitTakerPanel = new AttachOrderPanel(panelView, true);
        stopLossPanel = new AttachOrderPanel(panelView, false);
        subscription.refreshPriceFields();

        priceSelectHeader = findView(R.id.chart_price_select_header);
        // Must be set before ensurePreviewPanel, which hands this listener to the preview row.
        priceSelectClickListener = (v -> submitOrPreview(activity, v));

        ensurePreviewPanel();

        disclaimer = findView(R.id.disclaimer);
        disclaimer.setOnClickListener(v -> onDisclaimerClick(v));

        advanced = findView(R.id.advanced);
        advanced.setOnClickListener(v -> onAdvancedClick(v));

        createOrders = findView(R.id.create_orders);
        createOrders.setOnClickListener(v -> onCreateClick(v));

        loadOrderData();

        // Every layout pass re-reads the size unless the activity is destroyed. The first preview
        // quote is shown once the view has been posted.
        panelView.getViewTreeObserver().addOnGlobalLayoutListener(() -> refreshIfAttached(activity));
        panelView.post(() -> refreshPreview());
    }

    /**
     * Snapshot records save a snapshot straight away; other records open the snapshot dialog for
     * the current record.
     */
    private void submitOrPreview(final ExitStrategyActivity activity, View v) {
        if (isSubmitDirect()) {
            subscription.saveSnapshot();
        } else {
            SnapshotDialog.showForRecord(activity, getParams());
        }
    }

    private void onDisclaimerClick(View v) {
        showDisclaimerPopup(disclaimer);
    }

    private void onAdvancedClick(View v) {
        finishWithResult();
    }

    private void onCreateClick(View v) {
        showPreview();
    }

    private void refreshIfAttached(final ExitStrategyActivity activity) {
        if (!activity.isDestroyed()) {
            refreshSize();
        }
    }

    private void refreshPreview() {
        showPreviewQuote(getParams());
    }

    /**
     * The preview dialog opens only once the order rules are loaded; before that, a click is only
     * logged.
     */
    private void showPreview() {
        if (subscription.isRulesLoaded()) {
            activity.showDialog(175);
        } else {
            AppLog.logError("preview click ignored - OrderRulesLoaded not yet loaded");
        }
    }

    private boolean isSubmitDirect() {
        return MarketDataUtils.isSnapshot(getParams().getType());
    }

    /**
     * Creates the preview row once and reuses it afterwards. Snapshot mode is enabled on any call
     * where the current record is a snapshot, and it is never switched off here.
     */
    private void ensurePreviewPanel() {
        if (previewPanel == null) {
            previewPanel = new PostTradeExperienceRowView(activity,
                    priceSelectHeader,
                    priceSelectClickListener,
                    MarketDataUtils.isSnapshot(getParams().getType()),
                    getParams());
        }
        if (isSubmitDirect()) {
            previewPanel.enableSnapshot();
        }
    }

    /**
     * Both action buttons share one state. They are disabled when the parent order is Cancelled
     * with no fill (cumFill null or 0), or when neither side is switched on. Example: order id
     * present, status Cancelled and cumFill 0 disable the buttons even if both switches are on.
     */
    void updateButtonStates() {
        app.orders.OrderData parentOrder = subscription.getParentOrder();
        Long orderId = subscription.getOrderDataSource().getOrderId();
        boolean enabled = true;
        if (orderId != null && AppLog.areEqual("Cancelled", parentOrder.getOrderStatus())) {
            Number cumFill = parentOrder.getCumFill();
            if (cumFill == null || cumFill.doubleValue() == 0.0) {
                enabled = false;
            }
        }
        if (!subscription.getProfitTakerField().isEnabled() && !subscription.getStopLossField().isEnabled()) {
            enabled = false;
        }
        advanced.setEnabled(enabled);
        createOrders.setEnabled(enabled);
    }

    /**
     * Returns the presenter's result intent as OK, or CANCELED when the presenter has none, then
     * leaves the screen the way a back press does.
     */
    private void finishWithResult() {
        Intent intent = subscription.createResultIntent();
        if (intent != null) {
            activity.setResult(Activity.RESULT_OK, intent);
        } else {
            activity.setResult(Activity.RESULT_CANCELED);
        }
        activity.onBackPressed();
    }

    @Override
    protected ChartController createChart(ViewGroup parent) {
        ChartSubscription page = activity.getSubscription().getPageHolder();
        ChartView.ChartMode mode = page.getChartView().getChartMode();
        // A touched chart line is routed by type: a limit line goes to the profit-taker panel, and
        // any other type goes to the stop-loss panel.
        return new ChartController(activity, parent, true, page, mode, getParams()) {
            @Override
            public void onChartTouch(ChartTraderLine line, MotionEvent e) {
                (line.getType() == OrderPriceType.limit ? profitTakerPanel : stopLossPanel).onChartPoint(line);
            }
        };
    }

    @Override
    protected ChartSubscription getBaseActivity() {
        return subscription.getPageHolder();
    }

    /**
     * After the base class stores the new record, a snapshot record makes the presenter refresh
     * its snapshot, and the preview row then shows the new quote.
     */
    @Override
    public void setParams(OrderRecord cd) {
        super.setParams(cd);
        ensurePreviewPanel();
        if (MarketDataUtils.isSnapshot(cd.getType())) {
            subscription.onSnapshotRefresh();
        }
        showPreviewQuote(cd);
    }

    private void showPreviewQuote(OrderRecord cd) {
        if (previewPanel != null) {
            previewPanel.showQuote(cd);
        }
    }

    /**
     * Chart state is saved and restored only when a chart exists.
     */
    void saveState(Bundle outState) {
        if (getChart() != null) {
            getChart().saveState(outState);
        }
    }

    void restoreState(Bundle state) {
        if (getChart() != null) {
            getChart().restoreState(state);
        }
    }

    private void refreshSubscription() {
        subscription.requestProbabilityIfNeeded();
    }

    /**
     * One side of the exit, either profit-taker or stop-loss. It holds that side's switch, labels,
     * price buttons and probability view, all bound to the side's AttachedOrderBuilder from the
     * presenter.
     */
    private class AttachOrderPanel {

        private final View rootView;

        private final View triangle;

        private final ArrowDrawable triangleDrawable;

        private final TextView priceOffset;

        private final TextView profitLossLabel;

        private final TextView profitLossValue;

        private final View priceLabel;

        private final TextView priceValue;

        private final TextView probabilityValue;

        private final View probabilityPanel;

        private final SwitchCompat attachSwitch;

        private final int accentColor;

        private final AttachedOrderBuilder attachOrder;

        private final View priceUp;

        private final View priceDown;

        /**
         * true selects the profit-taker layout, the positive accent color and the matching
         * builder; false selects the stop-loss ones.
         */
        AttachOrderPanel(View panelView, final boolean isPositive) {
            rootView = panelView.findViewById(isPositive ? R.id.profit_taker : R.id.stop_loss);
            // Views are redrawn again after layout, on top of the refreshViews call at the end of
            // this constructor.
            rootView.post(() -> onPosted());
            accentColor = ViewUtils.getColorAttr(panelView, isPositive ? R.attr.positive : R.attr.negative);
            attachOrder = subscription.getPriceField(isPositive);
            boolean checked = attachOrder.isEnabled();
            attachSwitch = rootView.findViewById(R.id.attach_order_switch);
            attachSwitch.setChecked(checked);
            applySwitchTint();
            attachSwitch.setOnCheckedChangeListener((button, isChecked) -> onAttachCheckedChanged(button, isChecked));

            TextView switchLabel = rootView.findViewById(R.id.switch_label);
            switchLabel.setText(ResourceStrings.getString(isPositive
                    ? R.string.PROFIT_TAKER
                    : R.string.STOP_LOSS));
            switchLabel.setOnClickListener(v -> onSwitchLabelClick(v));

            profitLossLabel = rootView.findViewById(R.id.profit_loss_label);
            profitLossLabel.setText(ResourceStrings.getString(isPositive
                    ? R.string.PROFIT_
                    : R.string.LOSS_));

            profitLossValue = rootView.findViewById(R.id.profit_loss_value);
            profitLossValue.setTextColor(accentColor);

            priceOffset = rootView.findViewById(R.id.price_offset);
            priceOffset.setTextColor(accentColor);

            this.triangle = rootView.findViewById(R.id.triangle);
            triangleDrawable = new ArrowDrawable(accentColor);
            triangle.setBackground(triangleDrawable);

            priceLabel = rootView.findViewById(R.id.price_label);
            priceValue = (TextView) rootView.findViewById(R.id.price_value);

            priceUp = rootView.findViewById(R.id.price_up);
            priceUp.setOnTouchListener(new RepeatTouchListener(true));

            priceDown = rootView.findViewById(R.id.price_down);
            priceDown.setOnTouchListener(new RepeatTouchListener(false));

            probabilityPanel = rootView.findViewById(R.id.probability_panel);
            probabilityValue = rootView.findViewById(R.id.probability_value);

            refreshViews();
        }

        private void onPosted() {
            refreshViews();
        }

        /**
         * Switching a side on or off updates the shared button states, lets the presenter
         * recompute its price fields, and redraws this panel.
         */
        private void onAttachCheckedChanged(CompoundButton button, boolean isChecked) {
            attachOrder.setEnabled(isChecked);
            updateButtonStates();
            subscription.refreshPriceFields();
            refreshViews();
        }

        private void onSwitchLabelClick(View v) {
            attachSwitch.toggle();
        }

        /**
         * Off shows a gray thumb and a light-gray track. On shows an accent thumb and a track
         * blended half-way between the accent color and light gray.
         */
        private void applySwitchTint() {
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},  // unchecked
                    new int[]{android.R.attr.state_checked},   // checked
            };
            int[] thumbColors = new int[]{
                    Color.GRAY,
                    accentColor,
            };
            int[] trackColors = new int[]{
                    Color.LTGRAY,
                    ColorUtils.blendARGB(accentColor, Color.LTGRAY, 0.5f),
            };
            Drawable thumb = attachSwitch.getThumbDrawable();
            DrawableCompat.setTintList(
                    DrawableCompat.wrap(thumb),
                    new ColorStateList(states, thumbColors));
            Drawable track = attachSwitch.getTrackDrawable();
            DrawableCompat.setTintList(
                    DrawableCompat.wrap(track),
                    new ColorStateList(states, trackColors));
        }

        /**
         * Moves the attached price by a number of increments from the price rule, each increment
         * taken at the current price. The result is formatted, written to the builder and marked
         * locked, and the presenter then recomputes its price fields.
         */
        private void adjustPrice(boolean isUp, int steps) {
            PriceFormatter priceRule = subscription.getPage().getPriceRule();
            Double price = priceRule.parsePrice(attachOrder.getText());
            Double limitPrice = priceRule.parsePrice(subscription.getOrderDataSource().getPrice());
            double increase = priceRule.getIncrement(price) * steps;
            double adjusted;
            if (isUp) {
                adjusted = price + increase;
            } else {
                adjusted = price - increase;
            }
            PriceLimits limits = subscription.getOrderRules().getPriceLimits();
            // Negative results become 0 unless negatives are allowed. The zero check runs
            // afterwards, so a clamped 0 rises to one increment when neither zero nor negatives
            // are allowed.
            if (adjusted < 0 && !limits.allowsNegative()) {
                adjusted = 0.0;
            }
            if (adjusted == 0.0 && !limits.allowsZero() && !limits.allowsNegative()) {
                adjusted = priceRule.getIncrement(price);
            }
            if (parentId != 0) {
                // keep the attached price from crossing the parent order price
                if (price > limitPrice) {
                    // Example: parent limit 100, increment 0.5, price 101 stepping down gives
                    // 100.5, and 100.5 − 100 = 0.5 is not under 0.25, so it stands. The next step
                    // gives 100, and 0 < 0.25, so the price is set back to 100.5.
                    if (!isUp && adjusted - limitPrice < increase / 2) {
                        adjusted = limitPrice + priceRule.getIncrement(price);
                    }
                } else {
                    // A price at or below the parent limit cannot be stepped up to within half a
                    // step of it; it stops one increment below the limit.
                    if (isUp && limitPrice - adjusted < increase / 2) {
                        adjusted = limitPrice - priceRule.getIncrement(price);
                    }
                }
            }
            String newPrice = priceRule.format(adjusted);
            attachOrder.setText(newPrice);
            attachOrder.setLocked(true);
            refreshViews();
            subscription.refreshPriceFields();
        }

        /**
         * A touched chart line sets this side's price through the builder. The panel then redraws
         * and the presenter may request a new probability.
         */
        void onChartPoint(ChartTraderLine line) {
            PriceFormatter priceRule = subscription.getPage().getPriceRule();
            attachOrder.updateFromChart(line, priceRule);
            refreshViews();
            refreshSubscription();
        }

        /**
         * Does nothing until the builder has an order. Price rows show only when the order has a
         * display price and the side is enabled.
         */
        private void refreshViews() {
            Order order = attachOrder.getOrder();
            if (order == null) {
                return;
            }
            String orderPrice = order.getDisplayPrice();
            ChartTraderModel page = subscription.getPage();

            boolean visible = AppLog.isNotEmpty(orderPrice) && attachOrder.isEnabled();
            boolean chartWithParabola = (page.getChartMode() != ChartView.ChartMode.exitStrategyNoParabola) ? true : false;
            PriceProbability priceProbability = null;
            if (chartWithParabola) {
                priceProbability = attachOrder.getProbability();
            }
            // When rows are shown, the probability panel shows a value if one is known. It stays
            // in layout but invisible when no probability is known or the chart mode has no
            // parabola. It is gone when the rows are hidden.
            if (visible && priceProbability != null) {
                probabilityValue.setText(priceProbability.getFormatted());
                probabilityPanel.setVisibility(View.VISIBLE);
            } else if (visible) {
                probabilityPanel.setVisibility(View.INVISIBLE);
            } else {
                probabilityPanel.setVisibility(View.GONE);
            }
            ViewUtils.setVisible(triangle, visible);
            ViewUtils.setVisible(profitLossValue, visible);
            ViewUtils.setVisible(priceOffset, visible);
            ViewUtils.setVisible(priceValue, visible);
            ViewUtils.setVisible(priceUp, visible);
            ViewUtils.setVisible(priceDown, visible);
            priceUp.setEnabled(true);
            priceDown.setEnabled(true);
            ViewUtils.setVisible(profitLossLabel, visible);
            ViewUtils.setVisible(priceLabel, visible);

            OrderData data = subscription.getOrderDataSource();
            if (data != null && visible) {
                priceValue.setText(orderPrice);
                PriceFormatter rule = page.getPriceRule();
                // The offset is measured from the price in the order data. A buy that moves up, or
                // a sell that moves down, counts as profit. Example: buy at 100, size 10, attached
                // price 95 gives delta −5, a down arrow and a Loss label. The offset shows 5 and
                // the amount is 10 × 5 = 50.00, shown without its .00 ending and followed by the
                // currency.
                Double prevPrice = rule.parsePrice(data.getPrice());
                Double newPrice = rule.parsePrice(orderPrice);
                if (prevPrice != null && newPrice != null) {
                    double delta = newPrice - prevPrice;
                    OrderSide side = OrderSide.fromCode(data.getSide());
                    // a position (no order id) gives the side of its exit: it holds the other
                    if (data.getOrderId() == null) {
                        side = side.opposite();
                    }
                    boolean isUp = delta >= 0;
                    boolean isProfitTaker = side.isSell() ^ isUp;
                    triangleDrawable.setDirection(isUp
                            ? ArrowDrawable.Direction.NORTH
                            : ArrowDrawable.Direction.SOUTH);
                    triangle.invalidate();
                    profitLossLabel.setText(ResourceStrings.getString(isProfitTaker
                            ? R.string.PROFIT_
                            : R.string.LOSS_));
                    double absDelta = Math.abs(delta);
                    String deltaPrice = rule.format(absDelta);
                    priceOffset.setText(deltaPrice);
                    double profitLoss = activeSize * absDelta;
                    String pnlText = amountFormat.format(profitLoss);
                    if (pnlText.endsWith(".00")) {
                        pnlText = pnlText.substring(0, pnlText.length() - 3);
                    }
                    pnlText = pnlText + " " + currency;
                    profitLossValue.setText(pnlText);
                    attachOrder.setOverride(isProfitTaker, pnlText);
                }
            }
            rootView.requestLayout();
        }

        /**
         * True when the event, in the view's own coordinates, lies beyond its measured bounds, so
         * sliding off a held button stops the repeats.
         */
        private boolean isTouchOutside(View v, MotionEvent event) {
            int measuredHeight = v.getMeasuredHeight();
            int measuredWidth = v.getMeasuredWidth();
            float x = event.getAxisValue(MotionEvent.AXIS_X);
            float y = event.getAxisValue(MotionEvent.AXIS_Y);
            return x < 0.0f ||
                    x > measuredWidth ||
                    y < 0.0f ||
                    y > measuredHeight;
        }

        // repeats the price step while the button is held, speeding up over time
        private class RepeatTouchListener implements View.OnTouchListener {

            /**
             * Bound to the thread that builds the panel, which runs the repeated steps.
             */
            private Handler handler = new Handler();

            private double delayMs = 400.0;

            private double speed = 1.0;

            private boolean isUp;

            RepeatTouchListener(boolean isUp) {
                this.isUp = isUp;
            }

            private View pressedView;

            /**
             * Each repeat cuts the delay by a fifth, down to a floor of 50 ms, and raises speed by
             * 7%. The step count is speed truncated. Example: delays run 320, 256, 204.8 ms, and
             * the twelfth repeat is the first to move two steps.
             */
            private Runnable repeatRunnable = new Runnable() {
                @Override
                public void run() {
                    // A disabled button ends the chain, because nothing is posted again.
                    if (pressedView.isEnabled()) {
                        delayMs = Math.max(delayMs * 0.8, 50);
                        handler.postDelayed(this, (long) delayMs);
                        adjustPrice(isUp, (int) speed);
                        speed = speed * 1.07;
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A press resets the timing, moves one step at once and schedules the first
                    // repeat 400 ms later. Removing earlier callbacks first keeps only one chain
                    // running.
                    case MotionEvent.ACTION_DOWN:
                        delayMs = 400.0;
                        speed = 1.0;
                        handler.removeCallbacks(repeatRunnable);
                        handler.postDelayed(repeatRunnable, 400);
                        pressedView = v;
                        pressedView.setPressed(true);
                        adjustPrice(isUp, (int) speed);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Leaving the button stops the repeats but keeps consuming the gesture;
                        // pressedView stays set until up or cancel.
                        if (isTouchOutside(v, event)) {
                            handler.removeCallbacks(repeatRunnable);
                            pressedView.setPressed(false);
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        // Only a release asks the presenter for a new probability; the cleanup
                        // after it is shared with cancel.
                        refreshSubscription();
                        // fall through
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(repeatRunnable);
                        if (pressedView != null) {
                            pressedView.setPressed(false);
                        }
                        pressedView = null;
                        return true;
                    default: // ACTION_OUTSIDE etc
                        return false;
                }
            }
        }
    }

    /**
     * Uses the parent order when one is loaded. Otherwise, and only when there is no parent id, it
     * uses the record's position, taking its absolute value so a short position gives a positive
     * size. A null parent size is logged and the previous size kept, but currency and panels still
     * update. A position that cannot be parsed changes nothing.
     */
    void loadOrderData() {
        app.orders.OrderData parentOrder = subscription.getParentOrder();
        if (parentOrder != null) {
            Number info = parentOrder.getSize();
            if (info != null) {
                activeSize = info.doubleValue();
            } else {
                AppLog.logError("onParentOrderLoaded: null order ActiveSize");
            }
            currency = parentOrder.getOrderCurrency();
            profitTakerPanel.refreshViews();
            stopLossPanel.refreshViews();
        } else {
            if (parentId == 0) {
                OrderRecord rec = getParams();
                Double position = LocaleConfig.parseNumber(rec.position());
                if (position != null) {
                    activeSize = Math.abs(position);
                    currency = rec.getFieldText(ColumnIds.CURRENCY);
                    profitTakerPanel.refreshViews();
                    stopLossPanel.refreshViews();
                } else {
                    AppLog.logError("no position in record");
                }
            }
        }
    }

    /**
     * Safe to call from another thread: the chart mode switch and the panel redraws run on the UI
     * thread.
     */
    void refreshOnUiThread() {
        activity.runOnUiThread(() -> updateChartMode());
    }

    private void updateChartMode() {
        getChart().getChartView().mode(subscription.getPage().getChartMode());
        profitTakerPanel.refreshViews();
        stopLossPanel.refreshViews();
    }

    void clearPreview() {
        if (previewPanel != null) {
            previewPanel.updateRefreshEnabled();
        }
    }

    /**
     * The popup is anchored at the disclaimer's left edge. Its bottom offset is the screen height
     * minus the disclaimer's top, so the popup's bottom edge sits at the top of the disclaimer.
     */
    private void showDisclaimerPopup(View disclaimer) {
        Point disclaimerPoint = new Point();
        disclaimer.getDisplay().getRealSize(disclaimerPoint);
        int[] coord = new int[2];
        disclaimer.getLocationOnScreen(coord);
        PopupWindow popupWindow = new PopupWindow(disclaimer.getContext(), null, R.attr.popupMenuStyle);
        popupWindow.setFocusable(true);
        LayoutInflater inflater = LayoutInflater.from(disclaimer.getContext());
        TextView hint = (TextView) inflater.inflate(R.layout.hint_popup, null);
        hint.setText(R.string.DISCLAIMER_EXIT_TOOL);

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(hint);
        popupWindow.showAtLocation(disclaimer, Gravity.BOTTOM | Gravity.START, coord[0], disclaimerPoint.y - coord[1]);
    }
}
