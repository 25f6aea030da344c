/*
 * Models one horizontal price line on a chart, for an order, an alert or a price level, which can
 * be dragged to a new price and which paints its own line, price tag, side label and, when it has
 * no side and is focused, a pair of buy/sell bubble buttons. Order data enters through
 * syncWithOrder or syncWithOrderRow, which both funnel into applyOrderFields to set side,
 * description, price and the drag floor. onDrag, onFinishDrag and onCancelDrag all go through
 * computeDragPrice, which shares the dragging flag and dragOffset with paint; a finished drag
 * stores changedPrice, which getEffectivePrice prefers over price. updateHitRect and
 * drawSideButton record the rectangles that hitTest, hitTestAny and updateButtonHits read, so hit
 * tests reflect the most recent layout and paint.
 */
package atws.shared.chart;

import app.chart.ChartSlice;
import app.chart.ChartState;
import app.chart.Scaler;
import alerts.AlertInfo;
import app.control.OrderRecord;
import control.OrderSide;
import orders.OrderType;
import app.orders.Order;
import orders.OrderData;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.ViewConfiguration;

import androidx.core.graphics.ColorUtils;

import utils.AppLog;
import atws.shared.AppResources;
import atws.shared.activity.order.AttachedOrderBuilder;
import atws.shared.app.AppHolder;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import java.util.List;
import java.util.regex.Matcher;

/**
 * An arbitrary horizontal price label across the chart that can be used as an order trader.
 */
public class ChartTraderLine {

    /**
     * Pixel sizes and labels are read once when the class loads and are shared by every instance.
     */
    private static final int leftGap =                  ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_left_gap);
    private static final int markerTextRightGap =       ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_marker_text_right_gap);
    private static final int markerTextLeftGap =        ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_marker_text_left_gap);
    /**
     * Half the platform's scaled touch slop: computeDragPrice ignores movement smaller than this
     * until a drag has started, and onFinishDrag uses it to decide whether the release position
     * replaces the last recorded offset.
     */
    private static final int touchSlop =                ViewConfiguration.get(AppHolder.instance().getContext().getApplicationContext()).getScaledTouchSlop() / 2;
    private static final int primaryLineHeight =        ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_primary_line_height);
    private static final int secondaryLineHeight =      ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_secondary_line_height);
    private static final int focusedLineHeight =        ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_focused_line_height);
    private static final int bubbleArrowRadius =        ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_bubble_arrow_radius);
    private static final int bubbleCornerRadius =       ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_bubble_corner_radius);
    private static final int bubbleWidth =              ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_bubble_width);
    private static final int bubbleHeight =             ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.chart_trader_bubble_height);
    private static final String buyLabel =              ResourceStrings.getString(AppResources.StringKey.BUY);
    private static final String sellLabel =             ResourceStrings.getString(AppResources.StringKey.SELL);

    /**
     * Both labels are measured in drawBuySellButtons so that the two buttons share one width, wide
     * enough for the longer label.
     */
    private static final String[] sideLabels =          { buyLabel, sellLabel };


    /**
     * Chooses the line's colors and whether the right-hand price tag is drawn.
     */
    private final PriceLineType lineType;
    private final Long orderId;
    private OrderPriceType type;
    private OrderSide side;
    private String description;
    /**
     * Holds Double.MAX_VALUE until a sync method, loadFromMatcher, setPrice or setPriceAndText
     * supplies a real price.
     */
    private double price = Double.MAX_VALUE;
    /**
     * Price produced by the last finished drag, or null when there is none; resetDrag clears it so
     * getEffectivePrice falls back to price.
     */
    private Double changedPrice;
    private String priceText;
    private boolean touchable = true;
    private boolean movable = true;
    private boolean faded;
    private boolean touched;
    private boolean focused;
    private boolean highlighted;
    private boolean disabled;

    /**
     * Pixel distance between the painted line and the pixel of the effective price during a drag;
     * paint shifts the line by it and derives the tag's price from the shifted position.
     */
    private float dragOffset;
    /**
     * Becomes true once movement first reaches touchSlop; onFinishDrag clears it when it yields a
     * price, and resetDrag clears it unconditionally.
     */
    private boolean dragging;

    /**
     * Inclusive clamps that computeDragPrice applies to the rounded drag price; null means no
     * limit on that side.
     */
    private Double minPrice, maxPrice;  // price limits

    /**
     * Rebuilt by updateHitRect; it becomes an empty rectangle when the line has no description, so
     * hitTest then fails.
     */
    private RectF hitRect = new RectF();
    private Rect labelBounds = new Rect();
    private Rect textBounds = new Rect();
    /**
     * Only ever grows, so the price tag keeps a stable left edge as the digits of the price change
     * between repaints.
     */
    private float maxLabelWidth;
    /**
     * Set by updateButtonHits; read by getPressedSide and by drawSideButton to draw the pressed
     * color.
     */
    private boolean buyHit, sellHit;
    /**
     * Null until drawSideButton first runs, after which each call replaces them; hitTestRect
     * treats null as a miss.
     */
    private RectF buyBounds, sellBounds;

    private Order order;
    /**
     * Shown on the left label in place of the description while the line is touched, focused or
     * being dragged.
     */
    private String orderTypeName;

    ChartTraderLine(PriceLineType lineType, Long orderId) {
        this.lineType = lineType;
        this.orderId = orderId;
    }

    public PriceLineType getLineType() {
        return lineType;
    }

    public OrderPriceType getType() {
        return type;
    }

    public Long getOrderId() {
        return orderId;
    }

    public OrderSide getSide() {
        return side;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public Double getChangedPrice() {
        return changedPrice;
    }

    public RectF getHitRect() {
        return hitRect;
    }

    public boolean isFocused() {
        return focused;
    }

    public boolean isTouched() {
        return touched;
    }

    public boolean isFaded() {
        return faded;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isMovable() {
        return movable;
    }

    public boolean isTouchable() {
        return touchable;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public Order getOrder() {
        return order;
    }

    public void setFaded(boolean faded) {
        this.faded = faded;
    }

    public void setTouched(boolean touched) {
        this.touched = touched;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setSide(OrderSide side) {
        this.side = side;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOrderTypeName(String orderTypeName) {
        this.orderTypeName = orderTypeName;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setMovable(boolean movable) {
        this.movable = movable;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setMinPrice(Double minPrice) {
        this.minPrice = minPrice;
    }

    public void setMaxPrice(Double maxPrice) {
        this.maxPrice = maxPrice;
    }

    @Override
    public String toString() {
        return "ChartTraderLine{" +
                " type=" + lineType +
                ", orderId=" + orderId +
                ", price=" + price +
                (changedPrice != null ? (", changedPrice=" + changedPrice) : "") +
                (focused ? ", focused" : "") +
                (touched ? ", touched" : "") +
                (faded ? ", faded" : "") +
                (movable ? ", movable" : "") +
                (touchable ? ", touchable" : "") +
                ", description='" + description + '\'' +
                '}';
    }

    /**
     * Update this line properties with specified order data.
     */
    boolean syncWithOrderRow(OrderData orderData, PriceFormatter priceFormatter) {
        // Returns whatever applyOrderFields returns, which is true only when the order type is
        // known and the display price parses.
        return applyOrderFields(
                priceFormatter,
                orderData.getOrderType(),
                orderData.getSideCode(),
                orderData.getOrderDescription(),
                orderData.getDisplayPrice(),
                orderData.getOrderStatus());
    }

    boolean syncWithOrder(Order order, PriceFormatter priceFormatter, OrderRecord contractPrices) {
        if (ChartTraderModel.isDebugEnabled()) {
            AppLog.debug("syncWithOrder: " + order);
        }
        // Filled orders show their fill price, trailing types show the contract's current price
        // formatted through priceFormatter, and all others use the order's display price.
        String orderPrice = isFilled(order)
                ? order.getFilledPrice()
                : hasTrackedOrderType(order)
                    ? priceFormatter.format(contractPrices.getPrice())
                    : order.getDisplayPrice();
        boolean boo = applyOrderFields(
                priceFormatter,
                order.getOrderType(),
                order.getSideCode(),
                order.getDescription(),
                orderPrice,
                order.getStatus());
        // The order reference is replaced only when the fields were applied; on failure the
        // previously stored order stays.
        if (boo) {
            this.order = order;
        }
        return boo;
    }

    /**
     * True only for order types that AttachedOrderBuilder classifies as trailing.
     */
    private boolean hasTrackedOrderType(Order order) {
        OrderType orderTypeToken = OrderType.fromName(order.getOrderType());
        return AttachedOrderBuilder.isTrailingType(orderTypeToken);
    }

    /**
     * Counts an order as filled when its status is exactly "Filled" or when any positive quantity
     * has filled, so a partially filled order also counts.
     */
    private boolean isFilled(Order order) {
        if (AppLog.areEqual(order.getStatus(), "Filled")) {
            return true;
        }
        Number filledSize = order.getFilledSize();
        return filledSize != null && filledSize.doubleValue() > 0.0;
    }

    /**
     * Maps the order's type name to a token and, when it is known, sets orderTypeName and side
     * before any other check, so those two change even when the method later returns false.
     * Description and priceText are stored only when both strings are non-empty, and price plus
     * the floor only when the display price parses. It returns false, leaving price untouched,
     * when the type is unknown, either string is empty or the price fails to parse.
     */
    private boolean applyOrderFields(
            PriceFormatter priceFormatter,
            String orderType,
            Character orderPositionEffect,
            String orderTypeAndDisplayPrice,
            String orderDisplayPrice,
            String orderStatus) {
        boolean debug = ChartTraderModel.isDebugEnabled();
        OrderType orderTypeToken = OrderType.fromName(orderType);
        if (debug) {
            AppLog.debug(" orderType: " + orderType + "; orderTypeToken: " + orderTypeToken);
        }
        if (orderTypeToken != null) {
            orderTypeName = orderTypeToken.getName();
            OrderSide side = OrderSide.fromCode(orderPositionEffect);
            this.side = side;
            if (debug) {
                AppLog.debug("     orderDisplayPrice: " + orderDisplayPrice + "; side=" + side + "; description=" + orderTypeAndDisplayPrice);
            }
            if (AppLog.isNotEmpty(orderTypeAndDisplayPrice) && AppLog.isNotEmpty(orderDisplayPrice)) {
                // Example: "LMT @ null" with status "Filled" and display price "12.5" becomes "LMT
                // @ 12.5"; with any other status it becomes "LMT".
                if (orderTypeAndDisplayPrice.endsWith(" @ null")) {
                    if (AppLog.areEqual("Filled", orderStatus)) {
                        // replace the trailing "null" with the display price
                        orderTypeAndDisplayPrice = orderTypeAndDisplayPrice.substring(0, orderTypeAndDisplayPrice.length() - 4) + orderDisplayPrice;
                    } else {
                        // otherwise drop " @ null" entirely
                        orderTypeAndDisplayPrice = orderTypeAndDisplayPrice.substring(0, orderTypeAndDisplayPrice.length() - 7);
                    }
                }
                // Description and price text are kept even if the parse below fails.
                description = orderTypeAndDisplayPrice;
                priceText = orderDisplayPrice;
                if (AppLog.isNotEmpty(orderDisplayPrice)) {
                    Double parsed = priceFormatter.parsePrice(orderDisplayPrice);
                    if (parsed != null) {
                        price = parsed;
                        double increment = priceFormatter.getIncrement(parsed);
                        // This sets the floor that computeDragPrice clamps to, or clears it when
                        // negative prices are allowed. Fractional formatters keep whatever floor
                        // was set before.
                        if (!priceFormatter.isFractional()) {
                            // The floor is one price increment, so with an increment of 0.01 a
                            // drag can never go below 0.01.
                            Double min = priceFormatter.isNegativeAllowed() ? null : increment;
                            setMinPrice(min);
                        }
                        if (debug) {
                            AppLog.debug("     price=" + parsed);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes the description from the alert definition and the price from the matcher's first
     * capture group; Double.parseDouble throws if that group is not a number or is null.
     */
    void loadFromMatcher(AlertInfo lineDef, Matcher matcher) {
        description = lineDef.getDescription();
        priceText = matcher.group(1);
        price = Double.parseDouble(priceText);
    }

    /**
     * Replaces any existing description with the price type's label.
     */
    public void setOrderType(OrderPriceType type) {
        this.description = type.getLabel();
        this.type = type;
    }

    void setPriceAndText(double price, PriceFormatter priceFormatter) {
        this.price = price;
        this.priceText = priceFormatter.format(price);
    }

    boolean hitTest(float x, float y) {
        return hitTestRect(x, y, hitRect);
    }

    /**
     * Also counts the buy/sell button areas from the last paint, so touches on those buttons
     * belong to this line.
     */
    boolean hitTestAny(float x, float y) {
        return hitTestRect(x, y, hitRect) ||
                hitTestRect(x, y, buyBounds) ||
                hitTestRect(x, y, sellBounds);
    }

    private static boolean hitTestRect(float x, float y, RectF rect) {
        return rect != null && rect.contains(x, y);
    }

    /**
     * Both flags are recomputed on each call, so a point outside both buttons clears any earlier
     * press.
     */
    void updateButtonHits(float x, float y) {
        buyHit = hitTestRect(x, y, buyBounds);
        sellHit = hitTestRect(x, y, sellBounds);
    }

    public enum Side {BUY, SELL}

    /**
     * Buy wins if both flags are set; null means neither button is pressed.
     */
    public Side getPressedSide() {
        return buyHit ? Side.BUY : sellHit ? Side.SELL : null;
    }

    /**
     * @return either source price or price after drag - if any
     */
    public double getEffectivePrice() {
        return changedPrice != null ? changedPrice : price;
    }

    /**
     * dy is the total offset since the drag began, not an increment, because pixelToPrice adds it
     * to the pixel of the effective price; the returned price is ignored and only dragOffset and
     * dragging change.
     */
    void onDrag(float dy, long factor, Scaler scaler, PriceFormatter priceFormatter) {
        computeDragPrice(dy, factor, scaler, "drag", priceFormatter);
    }

    /**
     * A release within touchSlop of the last recorded offset keeps that offset, so jitter at
     * lift-off does not move the price: with a slop of 8 px, offset 40 and release at 43, offset
     * 40 is used. If no drag ever started, computeDragPrice returns null and nothing changes;
     * otherwise the result becomes changedPrice and the next drag starts from it.
     */
    void onFinishDrag(float dy, long factor, Scaler scaler, PriceFormatter priceFormatter) {
        if (Math.abs(dy - dragOffset) > touchSlop) {
            dragOffset = dy;
        }
        Double dragPrice = computeDragPrice(dragOffset, factor, scaler, "finishDrag", priceFormatter);
        if (dragPrice != null) {
            changedPrice = dragPrice;
            dragOffset = 0f;
            dragging = false;
        }
    }

    /**
     * A zero offset normally resets dragOffset, so the painted line returns to the effective
     * price; dragging stays true and changedPrice is not touched.
     */
    void onCancelDrag(long factor, Scaler scaler, PriceFormatter priceFormatter) {
        if (dragging) {
            computeDragPrice(0f, factor, scaler, "cancelDrag", priceFormatter);
        }
    }

    /**
     * Returns null while the drag has not yet reached touchSlop. After that it converts the offset
     * to a price, rounds it with normalizePrice and clamps it to the limits. dragOffset is updated
     * only when no clamp applied, so the painted line stops at the last in-range position: with a
     * floor of 0.01, dragging to -0.5 returns 0.01 and leaves the offset where it was. A price
     * exactly equal to a limit also counts as limited.
     */
    private Double computeDragPrice(float dy, long factor, Scaler scaler, String caller, PriceFormatter priceFormatter) {
        if (!dragging) {
            if (Math.abs(dy) < touchSlop) {
                return null;
            }
            dragging = true;
        }
        double dragPrice = pixelToPrice(dy, factor, scaler);
        double dragPriceRounded = priceFormatter.normalizePrice(dragPrice);
        boolean limited = false;
        if (minPrice != null && dragPriceRounded <= minPrice) {
            dragPriceRounded = minPrice;
            limited = true;
        }
        if (maxPrice != null && dragPriceRounded >= maxPrice) {
            dragPriceRounded = maxPrice;
            limited = true;
        }
        if (!limited) {
            dragOffset = dy;
        }

        if (ChartTraderModel.isDebugEnabled()) {
            String dragPriceRoundedStr = priceFormatter.format(dragPriceRounded);
            AppLog.debug(caller + ": dy=" + dy + "; getPriceOrChanged=" + getEffectivePrice() + "; dragPrice=" + dragPrice +
                    "; dragPriceRounded=" + dragPriceRounded + "; formatted=" + dragPriceRoundedStr);
        }
        return dragPriceRounded;
    }

    /**
     * The scaler works in long values equal to price times factor, so the result is quantized to
     * 1/factor: price 12.34 with factor 100 maps to value 1234, and if the shifted pixel maps back
     * to 1250 the result is 12.50.
     */
    private double pixelToPrice(float dy, long factor, Scaler scaler) {
        double price = getEffectivePrice();
        return scaler.toValue(scaler.toPixel(Math.round(price * factor)) + dy) / (double) factor;
    }

    /**
     * Builds a band 1.8 pixel sizes tall, centered on the line at its effective price, from the
     * slice's left x to the chart's right edge; dragOffset is not included.
     */
    public void updateHitRect(ChartState state, ChartSlice slice, float pixelSize, ChartTraderModel model) {
        if (getDescription() != null) {
            long value = Math.round(getEffectivePrice() * model.getBarWidth());
            int lineY = slice.getScaler().toPixel(value);
            int left = slice.getXMin();
            int right = state.getRight();
            float height = 1.8f * pixelSize;
            hitRect.set(left, lineY - height / 2, right, lineY + height / 2);
        } else {
            hitRect.set(0, 0, 0, 0);
        }
    }

    public void paint(
            Canvas canvas,
            Paint paint,
            Paint fillPaint,
            Paint handlePaint,
            ChartState state,
            ChartSlice slice,
            float pixelSize,
            ChartColors chartStyle,
            ChartTraderModel model) {
        // Lines without a description are neither painted nor hit-testable, since updateHitRect
        // empties their rectangle.
        String description = getDescription();
        if (description == null)
            return;

        // Extended mode swaps in the order type name for the left label and is passed to the line
        // type to decide whether the price tag is drawn.
        boolean showExtendedText = touched || focused || dragging;
        String inplaceText = showExtendedText && AppLog.isNotEmpty(orderTypeName) ? orderTypeName : description;

        double priceOrChanged = getEffectivePrice();
        long barWidth = model.getBarWidth();
        double value = priceOrChanged * barWidth;
        long round = Math.round(value);
        Scaler scaler = slice.getScaler();
        int lineY = scaler.toPixel(round);
        if (ChartTraderModel.isDebugEnabled()) {
            AppLog.debug(" ChartTraderLine.paint() PriceOrChanged=" + priceOrChanged + "; factor=" + barWidth + "; value=" + value + "; round=" + round + "; lineY=" + lineY + "; " + this);
        }

        // Disabled lines paint their primary color gray, while the secondary color still comes
        // from the line type.
        final int primaryColor = disabled ? Color.GRAY : lineType.getPrimaryValue(chartStyle, this);
        final int secondaryColor = lineType.getSecondaryValue(chartStyle, this);

        int minX = slice.getXMin();
        int maxX = slice.getXMax();

        float labelHeight = 1.8f * pixelSize;
        float leftLabelHeight = 1.6f * pixelSize;

        // While dragging, the line is drawn at the shifted pixel and the tag shows the price of
        // that pixel, so the displayed price follows the finger before normalization and clamping.
        if (dragOffset != 0) {
            float draggedLineY = lineY + dragOffset;
            long draggedValue = scaler.toValue(draggedLineY);
            priceOrChanged = draggedValue / (double) barWidth;
            if (ChartTraderModel.isDebugEnabled()) {
                AppLog.debug("  dy=" + dragOffset +
                        "; draggedLineY=" + draggedLineY +
                        "; draggedValue=" + draggedValue +
                        "; dragPrice=" + priceOrChanged);
            }
            lineY = (int) draggedLineY;
        }

        String shortPriceString = model.formatPrice(priceOrChanged);
        if (ChartTraderModel.isDebugEnabled()) {
            AppLog.debug("   priceStr=" + shortPriceString + "; " + this);
        }

        // center y position of text label
        float textY = lineY + pixelSize / 2f - paint.getFontMetrics().descent / 2f;
        int maxViewX = state.getRight();

        // LightingColorFilter takes the multiply color first, then the add color. On a dark theme
        // every channel is scaled by about half; on a light theme channels are scaled by about two
        // thirds and raised by 0x50, so pure red 0xFF0000 becomes 0xFA5050.
        if (isFaded()) {
            boolean dark = ViewUtils.isDarkTheme();
            int add = dark ? 0x808080 : 0xaaaaaa;
            int mul = dark ? 0x000000 : 0x505050;
            paint.setColorFilter(new LightingColorFilter(add, mul));
        }

        // handlePaint is passed through as the fill paint used by the buy/sell bubble.
        drawLineAndHandles(canvas, paint, handlePaint, chartStyle, slice.getHeight(), minX, maxX, lineY, labelHeight, primaryColor);

        if (lineType.isInteractive(showExtendedText)) {
            drawMarkerLabel(
                    canvas,
                    paint,
                    fillPaint,
                    shortPriceString,
                    lineY,
                    labelHeight,
                    secondaryColor,
                    primaryColor,
                    textY,
                    maxViewX,
                    maxX);
        }

        // The left label appears only for lines whose side is not NONE; lines with side NONE get
        // the buy/sell buttons instead when focused.
        if (side != OrderSide.NONE && !AppLog.isEmpty(inplaceText)) {
            drawLeftLabel(
                    canvas,
                    paint,
                    fillPaint,
                    inplaceText,
                    lineY,
                    textY,
                    leftLabelHeight,
                    secondaryColor,
                    primaryColor);
        }

        // The filter is removed so that later drawing with this shared paint is not faded.
        paint.setColorFilter(null);
    }

    /**
     * Draws a pill starting at leftGap whose width is the text width plus the label height,
     * leaving half the height as padding on each side of the text; fillPaint is used while touched
     * or focused, otherwise the paint's current style.
     */
    private void drawLeftLabel(
            Canvas canvas,
            Paint paint,
            Paint fillPaint,
            String text,
            int lineY,
            float textY,
            float labelHeight,
            int secondaryColor,
            int primaryColor) {
        float x = leftGap;
        float radius = labelHeight / 2;
        paint.getTextBounds(text, 0, text.length(), textBounds);
        float textWidth = textBounds.width() + labelHeight;
        RectF rectF = new RectF(x, lineY - radius, x + textWidth, lineY + radius);
        Paint activePaint = touched || focused ? fillPaint : paint;
        activePaint.setColor(primaryColor);
        canvas.drawRoundRect(rectF, radius, radius, activePaint);
        paint.setColor(secondaryColor);
        canvas.drawText(text, x + radius, textY, paint);
    }

    /**
     * Draws an arrow-shaped price tag anchored to the view's right edge. If the arrow tip would
     * lie right of the slice's maxX, the tag is shifted left so the tip touches maxX, while the
     * text moves only half as far. Example: maxViewX 1000, widest text 80, right gap 10, left gap
     * 6 and half height 20 give text at 910, tag edge at 904 and tip at 894. With maxX 880 the
     * shift is 14, giving tip 880, edge 890 and text 903.
     */
    private void drawMarkerLabel(
            Canvas canvas,
            Paint paint,
            Paint fillPaint,
            String text,
            int lineY,
            float labelHeight,
            int secondaryColor,
            int primaryColor,
            float textY,
            int maxViewX,
            int maxX) {
        float halfHeight = labelHeight / 2;
        paint.getTextBounds(text, 0, text.length(), labelBounds);
        float textWidth = labelBounds.width();
        maxLabelWidth = Math.max(maxLabelWidth, textWidth);

        float textX = maxViewX - maxLabelWidth - markerTextRightGap;
        float labelLeftX = textX - markerTextLeftGap;
        float arrowTipX = labelLeftX - halfHeight / 2;
        float moveX = arrowTipX - maxX;
        if (moveX > 0) {
            arrowTipX -= moveX;
            labelLeftX -= moveX;
            textX -= moveX / 2;
        }
        float labelTopY = lineY + halfHeight;
        float labelBottomY = lineY - halfHeight;
        float arrowTopY = lineY + halfHeight / 2;
        float arrowBottomY = lineY - halfHeight / 2;

        Path path = new Path();
        path.moveTo(arrowTipX, lineY);
        path.lineTo(labelLeftX, arrowBottomY);
        path.lineTo(labelLeftX, labelBottomY);
        path.lineTo(maxViewX, labelBottomY);
        path.lineTo(maxViewX, labelTopY);
        path.lineTo(labelLeftX, labelTopY);
        path.lineTo(labelLeftX, arrowTopY);
        path.lineTo(arrowTipX, lineY);
        Paint activePaint = touched || focused ? fillPaint : paint;
        activePaint.setColor(primaryColor);
        canvas.drawPath(path, activePaint);
        paint.setColor(secondaryColor);
        canvas.drawText(text, textX, textY, paint);
    }


    /**
     * The line runs a quarter of the label height past maxX so that it meets the tag's arrow. When
     * focused, a wide band in a color derived from the primary color goes underneath it, chevrons
     * mark the center while not dragging, and lines with side NONE also get buy/sell buttons.
     */
    private void drawLineAndHandles(
            Canvas canvas,
            Paint paint,
            Paint fillPaint,
            ChartColors chartStyle,
            int parentHeight,
            int minX,
            int maxX,
            int lineY,
            float labelHeight,
            int primaryColor) {
        int lineMaxX = (int) (maxX + labelHeight / 4f);

        if (isFocused()) {
            paint.setColor(ViewUtils.deriveColor(primaryColor, 23));
            paint.setStrokeWidth(focusedLineHeight);
            canvas.drawLine(minX, lineY, lineMaxX, lineY, paint);

            paint.setColor(primaryColor);
            paint.setStrokeWidth(secondaryLineHeight);
            if (!dragging && (touched || focused)) {
                int chevronHeight = focusedLineHeight / 2;
                int centerX = (minX + maxX) / 2;
                int chevronLeftX = centerX - chevronHeight, chevronRightX = centerX + chevronHeight;
                drawChevronPair(canvas, paint, centerX, chevronLeftX, chevronRightX, lineY, chevronHeight);
                drawChevronPair(canvas, paint, centerX, chevronLeftX, chevronRightX, lineY, -chevronHeight);
                if (side == OrderSide.NONE && !dragging) {
                    // restore() drops the slice clip so the bubble can extend outside the chart
                    // area; it needs an earlier save by the caller, and the finally block saves
                    // and re-clips so the caller's own restore stays balanced.
                    Rect clipBounds = canvas.getClipBounds();
                    canvas.restore();
                    try {
                        // Gap between the line and the bubble's arrow tip: a focused line height
                        // of 12 gives a chevron height of 6 and a gap of 22 px.
                        int sideSize = (int) (chevronHeight * 3.7);
                        drawBuySellButtons(canvas, paint, fillPaint, chartStyle, parentHeight, centerX, lineY, sideSize);
                    } finally {
                        canvas.save();
                        canvas.clipRect(clipBounds);
                    }
                }
            }
        }
        paint.setColor(primaryColor);
        // Only highlighted lines of the price type use the thicker primary height.
        paint.setStrokeWidth(lineType == PriceLineType.price && isHighlighted() ?
                primaryLineHeight :
                secondaryLineHeight);
        canvas.drawLine(minX, lineY, lineMaxX, lineY, paint);
        // Stroke width goes back to 1 for whoever uses the paint next.
        paint.setStrokeWidth(1);
    }

    /**
     * Places the bubble above the line, with its arrow tip sideSize away; when its top minus the
     * corner radius would fall above the canvas top, it flips below. Text is enlarged by 1.35
     * while the buttons are sized and drawn, and restored in finally. Each button's width is half
     * the bubble: the larger of bubbleWidth/2 and the widest label plus two corner radii.
     */
    private void drawBuySellButtons(
            Canvas canvas,
            Paint paint,
            Paint fillPaint,
            ChartColors chartStyle,
            int parentHeight,
            int centerX,
            int lineY,
            int sideSize) {
        int top = lineY - sideSize;
        int bubbleBottom = top - bubbleArrowRadius;
        int bubbleTop = bubbleBottom - bubbleHeight;
        int lineEndY;
        boolean bubbleAbove;
        // show the bubble below the line when there is no room above it
        if (bubbleTop - bubbleCornerRadius < 0) {
            top = lineY + sideSize;
            bubbleTop = top + bubbleArrowRadius;
            bubbleBottom = bubbleTop + bubbleHeight;
            lineEndY = bubbleBottom;
            bubbleAbove = false;
        } else {
            bubbleAbove = true;
            lineEndY = bubbleTop;
        }
        float textSize = paint.getTextSize();
        paint.setTextSize(textSize * 1.35f);
        try {
            int width = bubbleWidth / 2;
            for (String s : sideLabels) {
                paint.getTextBounds(s, 0, s.length(), textBounds);
                width = Math.max(width, textBounds.width() + bubbleCornerRadius * 2);
            }
            fillPaint.setColor(Color.TRANSPARENT);
            canvas.drawRoundRect(centerX - width, bubbleTop, centerX + width, bubbleBottom, bubbleCornerRadius, bubbleCornerRadius, fillPaint);
            drawSideButton(canvas, paint, true, bubbleAbove, centerX, top, width, chartStyle);
            drawSideButton(canvas, paint, false, bubbleAbove, centerX, top, width, chartStyle);
        } finally {
            paint.setTextSize(textSize);
        }
        paint.setStrokeWidth(0.5f);
        paint.setColor(Color.LTGRAY);
        // Gray divider between the two halves, running from the shared arrow tip to the bubble's
        // far edge.
        canvas.drawLine(centerX, top, centerX, lineEndY, paint);
        paint.setStrokeWidth(1);
    }

    /**
     * Draws one half of the bubble. dx puts the buy half left of center and the sell half right,
     * while dy flips every vertical offset when the bubble sits below the line, so one path serves
     * all four cases. The path goes from the tip to the arrow's base, along the base to a rounded
     * corner, down the outer edge, round the far corner and back along the far edge to the center.
     * The stored bounds cover the box from the arrow base to the far edge, not the arrow itself.
     */
    private void drawSideButton(
            Canvas canvas,
            Paint paint,
            boolean buySide,
            boolean bubbleAbove,
            int centerX,
            int tipY,
            int width,
            ChartColors chartStyle) {
        int color = buySide ? chartStyle.getBuyColor() : chartStyle.getSellColor();
        String text = buySide ? buyLabel : sellLabel;
        boolean hit = buySide ? buyHit : sellHit;

        int dx = buySide ? 1 : -1;
        int dy = bubbleAbove ? 1 : -1;
        int height = bubbleHeight * dy;
        int arrowHeight = bubbleArrowRadius * dy;
        int cornerHeight = bubbleCornerRadius * dy;
        int triangleMiddleY = tipY - arrowHeight;

        int boxTopY = triangleMiddleY - cornerHeight - cornerHeight;
        int boxBottomY = triangleMiddleY - height;

        int arcTop = boxBottomY + cornerHeight;
        int arcBottom = arcTop + cornerHeight;
        int firstArcTop = bubbleAbove ? boxTopY : triangleMiddleY;
        int firstArcBottom = bubbleAbove ? triangleMiddleY : boxTopY;
        int secondArcTop = bubbleAbove ? boxBottomY : arcBottom;
        int secondArcBottom = bubbleAbove ? arcBottom : boxBottomY;

        int boxLeftX = centerX - width * dx;
        int arcCenterX = boxLeftX + dx * bubbleCornerRadius;
        int arcLeftX = arcCenterX - bubbleCornerRadius;
        int arcRightX = arcCenterX + bubbleCornerRadius;

        int startAngle = 90 * (buySide ? 1 : -1);
        int sweepAngle = startAngle * (bubbleAbove ? 1 : -1);

        Path path = new Path();
        path.moveTo(centerX, tipY);
        path.lineTo(centerX - bubbleArrowRadius * dx, triangleMiddleY);
        path.lineTo(arcCenterX, triangleMiddleY);

        path.arcTo(arcLeftX, firstArcTop, arcRightX, firstArcBottom, bubbleAbove ? 90 : 270, sweepAngle, false);

        path.lineTo(boxLeftX, arcTop);
        path.arcTo(arcLeftX, secondArcTop, arcRightX, secondArcBottom, buySide ? 180 : 0, sweepAngle, false);

        path.lineTo(centerX, boxBottomY);
        path.lineTo(centerX, tipY);

        // A pressed button is drawn as a 75/25 blend of its side color and gray.
        paint.setColor(hit ? ColorUtils.blendARGB(Color.GRAY, color, 0.75f) : color);
        canvas.drawPath(path, paint);

        // The vertical center passed in is the midline of the box between the arrow base and the
        // far edge.
        drawButtonText(canvas, paint, width, buySide ? boxLeftX : centerX, text, triangleMiddleY - height / 2, Color.WHITE);

        RectF bounds = new RectF(
                Math.min(boxLeftX, centerX),
                Math.min(triangleMiddleY, boxBottomY),
                Math.max(boxLeftX, centerX),
                Math.max(triangleMiddleY, boxBottomY));
        if (buySide) {
            buyBounds = bounds;
        } else {
            sellBounds = bounds;
        }
    }

    /**
     * Centers the text horizontally within the width starting at x, and vertically around centerY
     * using text size and descent. It leaves the paint white, with a normal typeface and
     * FILL_AND_STROKE style.
     */
    private void drawButtonText(Canvas canvas, Paint paint, int width, int x, String text, int centerY, int color) {
        paint.setColor(color);
        paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.NORMAL));
        paint.setStyle(Paint.Style.FILL);
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(
                text,
                x + (width - textBounds.width()) / 2,
                centerY + (paint.getTextSize() - paint.getFontMetrics().descent) / 2f,
                paint);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    /**
     * Draws two stacked V chevrons on one side of the line, and the sign of step picks the side:
     * with step 6, they start at lineY+9 and lineY+12, each dipping 6 further to lineY+15 and
     * lineY+18.
     */
    private void drawChevronPair(Canvas canvas, Paint paint, int x, int minX, int maxX, int lineY, int step) {
        int y = lineY + step;
        drawChevron(canvas, paint, x, minX, maxX, y + step / 2, step);
        drawChevron(canvas, paint, x, minX, maxX, y + step, step);
    }

    private void drawChevron(Canvas canvas, Paint paint, int x, int minX, int maxX, int y, int step) {
        canvas.drawLine(minX, y, x, y + step, paint);
        canvas.drawLine(x, y + step, maxX, y, paint);
    }

    public void setFocused(boolean focused) {
        if (this.focused != focused) {
            this.focused = focused;

        }
    }

    /**
     * Also clears changedPrice, so the line returns to its last synced price; the button press
     * flags are left as they are.
     */
    public void resetDrag() {
        setFocused(false);
        touched = false;
        dragOffset = 0;
        dragging = false;
        changedPrice = null;
    }

    /**
     * Non-movable line standing for several lines, placed at the mean of their effective prices
     * and labelled with their count in upper case.
     */
    public static class OrdersGroup extends ChartTraderLine {
        private final List<ChartTraderLine> orders;

        public List<ChartTraderLine> getOrders() {
            return orders;
        }

        OrdersGroup(List<ChartTraderLine> ordersForBuilding, long orderId) {
            super(PriceLineType.orders_group, orderId);
            setMovable(false);
            // Keeps the caller's list itself, so later changes to it show through getOrders, while
            // the price is computed only once here.
            this.orders = ordersForBuilding;
            double price = 0;
            int count = 0;
            for (ChartTraderLine ctl : ordersForBuilding) {
                price += ctl.getEffectivePrice();
                count++;
            }
            // With an empty list count is 0 and the price becomes NaN.
            setPrice(price / count);
            setDescription(String.format(
                    ResourceStrings.getString(AppResources.StringKey.N_ORDERS),
                    ordersForBuilding.size())
                    .toUpperCase());
        }
    }
}
