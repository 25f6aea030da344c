/*
 * Draws the chart trader's price lines over a chart slice and fits the slice's vertical scale
 * around them. paint takes a snapshot of the model's lines, refreshes each line's hit rectangle,
 * sorts the lines into draw layers, merges overlapping order lines into groups and stores the
 * painted list back on the model, so the next paint can carry a group's touched state forward. At
 * its end paint passes the slice's scaler to the model, even when there are no lines. adjustYScale
 * uses the same snapshot plus optional parabola bounds to widen the slice's scaler and recompute
 * its y gridline segment. Touch and selection queries go straight to the model.
 */
package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.chart.ChartData;
import app.chart.ChartSlice;
import app.chart.ChartState;
import app.chart.GridCalculator;
import app.chart.Scaler;
import utils.AppLog;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class ChartTraderPainter {

    /**
     * Dash pattern of 6 units drawn and 6 units skipped, used only by the border paint.
     */
    private static final DashPathEffect DASH_PATH_EFFECT = new DashPathEffect(new float[] { 6.0F, 6.0F }, 0);

    private final Paint linePaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final Paint glowPaint = new Paint();
    private final Paint borderPaint = new Paint();
    /**
     * Reused output buffer for getParabolaBounds: index 0 is read as the high bound and index 1 as
     * the low bound in adjustYScale.
     */
    private final double priceBuffer[] = new double[2];
    private final ChartTraderModel chartView;

    /**
     * Sets up the four paints once. The line, shadow and glow paints fill and stroke with
     * anti-aliasing, and the border paint strokes a 3 px dashed gray outline at alpha 180.
     */
    ChartTraderPainter(ChartTraderModel chartView) {
        this.chartView = chartView;
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.shadowPaint.setAntiAlias(true);
        this.shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The shadow is a 5 px blur offset by (2, 2) in half-transparent black, so shapes look
        // raised toward the lower right.
        this.shadowPaint.setShadowLayer(5.0F, 2.0F, 2.0F, ViewUtils.applyAlpha(Color.BLACK, 128));
        this.glowPaint.setAntiAlias(true);
        this.glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The glow is a wider 13 px blur with no offset, so it surrounds the shape evenly.
        this.glowPaint.setShadowLayer(13.0F, 0.0F, 0.0F, ViewUtils.applyAlpha(Color.BLACK, 110));
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setColor(ViewUtils.applyAlpha(Color.GRAY, 180));
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(3);
        this.borderPaint.setPathEffect(DASH_PATH_EFFECT);
    }

    public void paint(final Canvas canvas,
                      final ChartState chartState,
                      final ChartSlice slice,
                      final float chartsTextsSize,
                      final ChartColors chartColors,
                      final ChartData data) {

        final List<ChartTraderLine> chartTraderLines = this.chartView.getLinesCopy();
        int size = chartTraderLines.size();

        // With no lines nothing is clipped or drawn, but the model still receives the current
        // scaler so its mapping stays in step with the slice.
        if (size == 0) {
            this.chartView.setYScaler(slice.getScaler());
            return;
        }

        if (ChartTraderModel.isDebugEnabled()) {
            AppLog.debug("ChartTraderPainter.paint() lines.num=" + size);
        }

        linePaint.setTextSize(chartsTextsSize);
        final int left = slice.getXMin();
        final int i = chartState.getRight();
        final int j = slice.getYMin();
        final int k = slice.getHeight();

        canvas.save();
        try {
            // Clips horizontally from the slice's x minimum to the chart state's right edge, and
            // vertically between the slice height and its y minimum. The save/restore pair in the
            // finally block keeps this clip from reaching later chart drawing, even if a line
            // throws.
            canvas.clipRect(left, k, i, j);

            final boolean isExitStrategy = this.chartView.getChartMode() == ChartView.ChartMode.exitStrategy;

            // first draw position line or/and positive and negative profit areas
            if (isExitStrategy) {
                this.chartView.paint(canvas, linePaint, borderPaint, slice, data, chartColors);
            }

            ChartTraderLine focusedLine = null;
            final List<ChartTraderLine> orderLines = new ArrayList<>();
            final List<ChartTraderLine> otherLines = new ArrayList<>();
            final List<ChartTraderLine> attachOrderLines = new ArrayList<>();

            for (final ChartTraderLine line : chartTraderLines) {
                // Hit rects are refreshed before classification because groupOverlapping compares
                // them to detect overlap.
                line.updateHitRect(chartState, slice, chartsTextsSize, this.chartView);
                PriceLineType type = line.getLineType();

                // In exit strategy mode attach order lines always go into the bottom layer, even
                // when focused, because this test comes before the focus test.
                if (isExitStrategy && type == PriceLineType.attach_order) {
                    attachOrderLines.add(line);
                } else if (line.isFocused()) {
                    // Only one focused line is kept; if several report focus, the last one checked
                    // replaces the earlier ones.
                    focusedLine = line;
                } else if (type == PriceLineType.order) {
                    orderLines.add(line);
                } else {
                    otherLines.add(line);
                }
            }

            List<ChartTraderLine> groupedOrderLines = orderLines;
            // A single order line cannot overlap another one, so grouping runs only for two or
            // more. The previously displayed lines let new groups inherit their touched state.
            if (orderLines.size() > 1) {
                final List<ChartTraderLine> displayedLines = this.chartView.getDisplayedLines();
                groupedOrderLines = groupOverlapping(orderLines, displayedLines);
            }
            List<ChartTraderLine> allLines = new ArrayList<ChartTraderLine>();
            allLines.addAll(attachOrderLines);  // z-order: attach order lines first, then order lines, then everything else, focused line last
            allLines.addAll(groupedOrderLines);
            allLines.addAll(otherLines);

            if (focusedLine != null) {
                allLines.add(focusedLine);
            }

            // Lines are painted in list order, so later lines draw over earlier ones and the
            // focused line ends up on top.
            for (final ChartTraderLine traderLine : allLines) {
                traderLine.paint(canvas, linePaint, shadowPaint, glowPaint, chartState, slice,
                        chartsTextsSize, chartColors, this.chartView);
            }

            // The painted list, including any OrdersGroup objects, becomes the displayed lines
            // that the next paint's grouping compares against.
            this.chartView.setDisplayedLines(allLines);

        } finally {
            canvas.restore();
        }
        // Runs after the canvas is restored, and only when painting finished without throwing;
        // onParabolaToggle is called after the model already has the new scaler.
        final Scaler yScaler = slice.getScaler();
        this.chartView.setYScaler(yScaler);
        this.chartView.onParabolaToggle();
    }

    /**
     * Sorts order lines by price from high to low and merges overlapping lines into order groups.
     * The touched state of matching groups among the displayed lines is copied to the new groups.
     */
    private List<ChartTraderLine> groupOverlapping(List<ChartTraderLine> orderLines, final List<ChartTraderLine> displayedLines) {
        // first sort lines by price from high to low
        Collections.sort(orderLines, new Comparator<ChartTraderLine>() {
            @Override
            public int compare(ChartTraderLine o1, ChartTraderLine o2) {
                // The arguments are reversed (o2 before o1), which gives descending order: prices
                // 101, 99.5 and 100 sort to 101, 100, 99.5. The caller's list is sorted in place.
                return Double.compare(o2.getEffectivePrice(), o1.getEffectivePrice());
            }
        });
        final ArrayList<ChartTraderLine> list = new ArrayList<ChartTraderLine>();
        List<ChartTraderLine> group = new ArrayList<ChartTraderLine>();
        // rect holds the vertical band of the current group. It starts empty, and addGroupLines
        // ignores the empty first group when it is flushed.
        RectF rect = new RectF();
        for (final ChartTraderLine line : orderLines) {
            final RectF lineRect = line.getHitRect();
            // A line that overlaps the current band joins the group and the band is re-centred;
            // otherwise the group is flushed and the line starts a new one. Because the lines are
            // sorted by price, only neighbours in price order can merge, and rects that merely
            // touch at an edge do not count as overlapping.
            if (lineRect.intersect(rect)) {
                group.add(line);
                centerGroup(group, rect);
            } else {
                addGroupLines(list, group, rect, displayedLines);
                group = new ArrayList<ChartTraderLine>();
                group.add(line);
                rect.set(lineRect);
            }
        }
        // Flushes the last open group, which the loop itself never adds.
        addGroupLines(list, group, rect, displayedLines);
        return list;
    }

    /**
     * A one-line group is appended as the line itself. A larger group becomes a new OrdersGroup
     * that uses the band as its hit rect and takes its touchable and faded flags from its first
     * line, the one with the highest price.
     */
    private void addGroupLines(final ArrayList<ChartTraderLine> groups,
                               final List<ChartTraderLine> group,
                               final RectF rect,
                               final List<ChartTraderLine> displayedLines) {
        if (!group.isEmpty()) {
            final ChartTraderLine groupLine = group.get(0);
            if (group.size() > 1) {
                // Group ids are negative and come from the output position: with two entries
                // already in groups, the new group gets -3. A group therefore matches an earlier
                // displayed group only if it lands at the same position.
                final long groupIdentifier = -(groups.size() + 1);
                final ChartTraderLine.OrdersGroup ordersGroup = new ChartTraderLine.OrdersGroup(group, groupIdentifier);
                ordersGroup.getHitRect().set(rect);
                ordersGroup.setTouchable(groupLine.isTouchable());
                ordersGroup.setFaded(groupLine.isFaded());
                groups.add(ordersGroup);
                if (displayedLines != null) {
                    for (ChartTraderLine line : displayedLines) {
                        if (line.getLineType() == PriceLineType.orders_group && line instanceof ChartTraderLine.OrdersGroup) {
                            Long _groupId = line.getOrderId();
                            // Touched state is copied only when both the id and the number of
                            // orders match; a group that gained or lost an order does not get the
                            // old touched state.
                            if (_groupId != null && _groupId == groupIdentifier &&
                                    group.size() == ((ChartTraderLine.OrdersGroup) line).getOrders().size()) {
                                // a group with this id, and same group orders num, persist touched state for this line.
                                boolean touched = ((ChartTraderLine.OrdersGroup) line).isTouched();
                                ordersGroup.setTouched(touched);
                                if (ChartTraderModel.isDebugEnabled()) {
                                    AppLog.debug("     copy touched state=" + touched + " to line " + ordersGroup);
                                }
                            }
                        }
                    }
                }
            } else {
                groups.add(groupLine);
            }
        }
    }

    /**
     * Moves rect vertically so its center sits at the mean of the group's hit rect centers,
     * keeping its size; centers 100 and 110 move it to 105. The caller adds the line before
     * calling, so numLines is at least 1.
     */
    private void centerGroup(List<ChartTraderLine> group, RectF rect) {
        int numLines = 0;
        float centerY = 0;

        for (final ChartTraderLine line : group) {
            centerY += line.getHitRect().centerY();
            numLines++;
        }
        rect.offset(0, centerY / numLines - rect.centerY());
    }

    boolean onTouch(final MotionEvent event, final PointF totalScroll) {
        return this.chartView.onTouch(event, totalScroll);
    }

    /**
     * True when the model has a focused line; with visibleOnly set, a focused line that is touched
     * does not count.
     */
    boolean hasSelectedLine(boolean visibleOnly) {
        ChartTraderLine line = this.chartView.getFocusedLine();
        return line != null && !(visibleOnly && line.isTouched());
    }

    /**
     * Will consider chart trader lines to find minimum and maximum price to adjust yScaler at least
     * to cover all lines.
     * If some lines are outside scaler, will expand it to cover them.
     * At the end will align y gridline.
     *
     * @param slice to be modified
     * @param chartTextSize
     */
    void adjustYScale(final ChartSlice slice,
                      final float chartTextSize,
                      final ChartData chartData) {

        List<ChartTraderLine> chartTraderLines = this.chartView.getLinesCopy();
        int num = chartTraderLines.size();
        if (num == 0) {
            return;
        }

        // Leaves a margin of 1.8 text sizes at each end: with 10 px text the inset is 18 px.
        final float distance = 1.8F;

        final int topY = slice.getHeight();
        final int bottomY = slice.getYMin();
        final boolean toSha = ChartTraderModel.isDebugEnabled();

        if (toSha) {
            AppLog.debug("ChartTraderPainter.adjustYScaler() lines.num=" + num + "; topY=" + topY + "; bottomY=" + bottomY);
        }

        final float adjustedChartsTextsSize = distance * chartTextSize;
        final double barWidth = this.chartView.getBarWidth();

        final Scaler scaler = slice.getScaler();
        // These pixel rows are the slice limits offset by the margin; the prices at these rows
        // form the current fit range.
        final float topYMin = topY + adjustedChartsTextsSize;
        final float bottomYMin = bottomY - adjustedChartsTextsSize;

        // The scaler works in price times barWidth units, so dividing by barWidth gives a price: a
        // value of 10050 with barWidth 100 is 100.5.
        final double maxFitPrice = scaler.toValue(topYMin) / barWidth;
        final double minFitPrice = scaler.toValue(bottomYMin) / barWidth;

        if (toSha) {
            AppLog.debug(" maxFitPrice=" + maxFitPrice + "; minFitPrice=" + minFitPrice);
        }

        double maxPrice = maxFitPrice;
        double minPrice = minFitPrice;
        for (int idx = 0; idx < num; idx++) {
            final ChartTraderLine chartTraderLine = chartTraderLines.get(idx);
            final double priceOrChanged = chartTraderLine.getEffectivePrice();
            if (toSha) {
                AppLog.debug("  [" + idx + "] getPriceOrChanged=" + priceOrChanged);
            }

            // A line whose effective price is Double.MAX_VALUE is left out of the range.
            if (priceOrChanged != Double.MAX_VALUE) {
                if (priceOrChanged > maxPrice) {
                    maxPrice = priceOrChanged;
                }

                if (priceOrChanged < minPrice) {
                    minPrice = priceOrChanged;
                }
            }
        }

        if (toSha) {
            AppLog.debug(" maxPrice=" + maxPrice + "; minPrice=" + minPrice);
        }

        // When the model reports parabola bounds, the range also stretches to cover the high in
        // priceBuffer[0] and the low in priceBuffer[1].
        final boolean is_getHighLow = this.chartView.getParabolaBounds(chartData, this.priceBuffer);
        if (is_getHighLow) {
            maxPrice = Math.max(maxPrice, this.priceBuffer[0]);
            minPrice = Math.min(minPrice, this.priceBuffer[1]);
        }

        // The range only ever grows from the fit range, so any difference means a line or bound
        // lies outside it. An exact comparison works because values left untouched are the very
        // same doubles.
        final boolean need_adjustment = maxPrice != maxFitPrice || minPrice != minFitPrice;

        if (need_adjustment) {
            if (toSha) {
                AppLog.debug("  yScaler need adjustment");
            }

            // Converts back to scaler units with rounding, so maxPrice 101.25 with barWidth 100
            // becomes 10125. It then maps the widened range onto the inset rows, so the extreme
            // prices sit one margin away from the slice limits.
            final long adjMaxPrice = Math.round(maxPrice * barWidth);
            final long adjMinPrice = Math.round(minPrice * barWidth);
            final Scaler adjustedScaler = new Scaler(adjMinPrice, adjMaxPrice, (long) topYMin, (long) bottomYMin, true);
            slice.setScaler(adjustedScaler);

            // The values at the full slice limits under the new scaler feed the gridline
            // calculation.
            final long newTopY = adjustedScaler.toValue(topY);
            final long newBottomY = adjustedScaler.toValue(bottomY);

            final int division = this.chartView.getPriceRule().getPriceRule().getDivisor();
            // barWidth is cast to long before the division, so the quotient is a whole number:
            // barWidth 100 and divisor 8 give 12. A zero divisor yields 0 instead of throwing
            // ArithmeticException.
            final long chartTotalWidth = division != 0 ? (long) barWidth / division : 0L;
            final long newTimestampY = GridCalculator.calculateSegment(slice.getYMax(), newTopY, newBottomY, chartTextSize, chartTotalWidth);

            // The previous segment is read only for logging.
            final long oldTimestampYGrid = slice.getTimestamp();

            if (toSha) {
                AppLog.debug("   oldYSegment=" + oldTimestampYGrid + "; new ySegment=" + newTimestampY);
            }

            // align the y gridline segment to the adjusted scaler
            slice.setTimestamp(newTimestampY);
        }
    }
}
