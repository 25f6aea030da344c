/*
 * Holds what the chart view shows at one moment: a message with an optional bitmap, or, as a
 * BarSnapshot, bars painted live from a ChartDataBuilder. The base class has nothing to paint,
 * ignores touches and has no values under a finger. BarSnapshot's paint lays out the areas of the
 * chart, paints the grid, bars, studies, a separate panel below the price and the trader's lines,
 * then the bar times. Only then does it store the slice that valueAt and later touches read.
 * release may come from another thread while paint runs, so the flags it sets are volatile and
 * checked between steps.
 */
package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.chart.ChartBars;
import app.chart.ChartSlice;
import app.chart.ChartState;
import app.chart.ChartTask;
import app.chart.ChartType;
import app.chart.GridCalculator;
import app.chart.LabelCallback;
import app.chart.LabelFormatter;
import app.chart.MinMax;
import app.chart.Scaler;
import app.control.Control;
import app.control.OrderRecord;
import app.study.ChartDataSource;

/**
 * What the chart shows at one time: a painted bitmap, or only a message (loading, no data, an
 * error). A BarSnapshot paints the bars of its data itself: the price bars in the chart type with
 * the price axis, the studies (on the price chart and in a chart below it), the chart trader's
 * lines and the times of the bars.
 */
public class ChartDataSnapshot {
    private final String m_message;
    /**
     * Whether this is the last snapshot for the request. A snapshot with a bitmap is always final.
     */
    private final boolean m_final;
    private Bitmap m_bitmap;
    private final Object m_paintInfo;

    public ChartDataSnapshot(String message) {
        this(message, true);
    }

    public ChartDataSnapshot(String message, boolean isFinal) {
        m_message = message;
        m_final = isFinal;
        m_paintInfo = null;
    }

    public ChartDataSnapshot(Bitmap bitmap, Object paintInfo, String message) {
        m_bitmap = bitmap;
        m_paintInfo = paintInfo;
        m_message = message;
        m_final = true;
    }

    public String getMessage() {
        return m_message;
    }

    /**
     * A snapshot that can paint reports no error, even when it carries a message.
     */
    public String getErrorText() {
        return canPaint() ? null : m_message;
    }

    public boolean isFinal() {
        return m_final;
    }

    /** Whether there is a chart to show: a bitmap, or bars this snapshot paints. */
    public boolean canPaint() {
        return m_bitmap != null;
    }

    public Bitmap getBitmap() {
        return m_bitmap;
    }

    public Object getPaintInfo() {
        return m_paintInfo;
    }

    /**
     * Paints into canvas; true when painting was cancelled. scale is the text size (pixels).
     */
    public boolean paint(Canvas canvas, int width, int height, ChartColors colors, float scale) {
        // The base class never paints and reports the paint as stopped.
        return true;
    }

    public void release() {
        if (m_bitmap != null) {
            // Recycling frees the bitmap's pixels at once, and nulling it makes canPaint false
            // afterwards.
            m_bitmap.recycle();
            m_bitmap = null;
        }
    }

    /** A touch on the shown chart: true when the chart used it (a line of the chart trader, a label). */
    boolean onTouch(MotionEvent event, PointF downPoint, ChartConnectionListener labelListener) {
        return false;
    }

    /** The price and time of the bar at x; null when no bars are painted. */
    ChartPaintable.Value valueAt(float x) {
        return null;
    }

    /**
     * The bars of a chart, painted with their studies and the chart trader's lines.
     */
    public static class BarSnapshot extends ChartDataSnapshot {
        private final ChartDataBuilder m_builder;
        private final ChartView.ChartMode m_mode;
        private final ChartTraderPainter m_traderPainter;
        /**
         * Set by release, possibly while paint runs on another thread; paint checks it before it
         * starts, per bar in paintBars, and again on return.
         */
        private volatile boolean m_released;
        /**
         * The slice of the last finished paint; null until one has finished, which makes valueAt
         * return null.
         */
        private volatile ChartSlice m_slice;
        private volatile ChartLabels m_labels;

        public BarSnapshot(ChartDataBuilder builder, boolean showStudies, boolean fullScreen, boolean isFinal, ChartView.ChartMode mode) {
            super(null, isFinal);
            m_builder = builder;
            m_mode = mode;
            m_traderPainter = builder.getTrader() != null ? new ChartTraderPainter(builder.getTrader()) : null;
        }

        /** The data, chart type and studies the bars are painted from. */
        public ChartDataBuilder getBuilder() {
            return m_builder;
        }

        @Override
        public boolean canPaint() {
            // A bar snapshot can paint until it is released, without any bitmap.
            return !m_released;
        }

        @Override
        public boolean paint(Canvas canvas, int width, int height, ChartColors colors, float scale) {
            // Nothing to paint counts as a stopped paint.
            if (m_released || width <= 0 || height <= 0) {
                return true;
            }
            // Text is at least 10 pixels, whatever scale is passed.
            float text = Math.max(10f, scale);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(text);
            canvas.drawColor(colors.getBackgroundColor());
            ChartDataSource data = m_builder.getData();
            int n = data.getBarCount();
            int top = (int) (text / 2);
            if (!m_mode.hasToolbar()) {
                top += paintLabels(canvas, colors, data.getTask());
            }
            double valueScale = data.getScale();
            // Leaves 1.8 text heights under the plot for the bar times: height 400 and text 20
            // give a plot bottom of 364.
            int plotBottom = height - (int) (text * 1.8f);
            ChartDataSet studies = m_builder.isShowStudies() ? ChartDataSet.create(data) : null;
            List<ChartPaintable> separate = studies != null && studies.getSeparateSeries() != null ? studies.getSeparateSeries()
                    : Collections.<ChartPaintable>emptyList();
            MinMax values = new MinMax();
            for (ChartPaintable series : separate) {
                values.extend(series.getData().getMinValue(), series.getData().getMaxValue());
            }
            // The separate panel always includes zero: values from 5 to 80 give a panel from 0 to
            // 80.
            long low = Math.min(0, values.getMin());
            // the value labels right of the chart, the separate panel's (the volume's) too, fit the width
            float labels = paint.measureText(data.getSettings().format(data.getMaxValue(), (long) valueScale));
            for (ChartPaintable series : separate) {
                LabelFormatter formatter = series.createFormatter(low, Math.max(low + 1, values.getMax()));
                for (long v : new long[] {low, values.getMax()}) {
                    labels = Math.max(labels, series.paint().measureText(formatter.format(v, (long) series.getData().getScale())));
                }
            }
            // The plot ends where the widest value label plus one text width still fits inside the
            // width.
            int right = width - (int) (labels + text);
            // A separate panel takes the bottom quarter of the plot, one text height below the
            // price area: top 10 and plot bottom 364 give a panel from 276 to 364 and price down
            // to 256.
            int separateTop = separate.isEmpty() ? plotBottom : plotBottom - (plotBottom - top) / 4;
            int priceBottom = separate.isEmpty() ? plotBottom : separateTop - (int) text;

            // the exit strategy's parabola (ChartTraderModel.drawParabola) is drawn past the last bar: room for a third as many ticks
            int future = m_mode == ChartView.ChartMode.exitStrategy ? Math.max(3, n / 3) : 0;
            // Each bar sits at its index with half a bar of margin on either side, plus any future
            // slots; with n 60 in exit strategy mode the axis covers 80 bars.
            Scaler x = new Scaler(-0.5, n - 0.5 + future, 0, right);
            float barPixels = x.getScale();
            MinMax range = new MinMax();
            range.extend(data.getMinValue(), data.getMaxValue());
            if (studies != null) {
                for (ChartBar study : studies.getSeries()) {
                    range.extend(study.getData().getMinValue(), study.getData().getMaxValue());
                }
            }
            // Pads the price range by a twentieth of its span on each side, at least 1: 1000 to
            // 1200 becomes 990 to 1210.
            long pad = Math.max(1, (range.getMax() - range.getMin()) / 20);
            long min = range.getMin() - pad;
            long max = range.getMax() + pad;
            Scaler y = new Scaler(min, max, top, priceBottom, true);
            long step = GridCalculator.calculateSegment(priceBottom - top, max, min, text, 1);
            ChartSlice slice = new ChartSlice(0, right, right, priceBottom - top, priceBottom, top, step, 0, false, (int) barPixels, 0, 0,
                    priceBottom, top, x, y);
            ChartState state = new ChartState(0, 0, width, height, false, m_builder.getChartType());
            ChartTraderModel trader = m_builder.getTrader();
            // The trader gets the data's scale and adjusts the y scale before any grid, bar or
            // line is painted.
            if (trader != null) {
                trader.setBarWidth((long) valueScale);
                m_traderPainter.adjustYScale(slice, text, data);
            }
            paintGrid(canvas, paint, colors, slice, data);
            paintBars(canvas, paint, colors, slice, data);
            // A study paint that stopped ends this paint and reports it as stopped.
            if (studies != null && !studies.drawAll(canvas, barPixels, colors, state, slice)) {
                return true;
            }
            if (!separate.isEmpty()) {
                // The panel's upper value is at least low + 1, so an all-zero series still has a
                // range of one.
                Scaler sy = new Scaler(low, Math.max(low + 1, values.getMax()), separateTop, plotBottom, true);
                long separateStep = GridCalculator.calculateSegment(plotBottom - separateTop, values.getMax(), low, text, 1);
                ChartSlice separateSlice = new ChartSlice(0, right, right, plotBottom - separateTop, plotBottom, separateTop, separateStep, 1,
                        false, (int) barPixels, 0, 0, plotBottom, separateTop, x, sy);
                for (ChartPaintable series : separate) {
                    if (!series.draw(canvas, barPixels, colors, state, separateSlice)) {
                        return true;
                    }
                }
            }
            // The trader's lines are painted after the bars, the studies and the panel, so they
            // lie on top of them.
            if (trader != null) {
                m_traderPainter.paint(canvas, state, slice, text, colors, data);
            }
            paintTimes(canvas, paint, colors, slice, data, height);
            // Stores the slice only once the paint has finished; a release during the paint still
            // makes the result true.
            m_slice = slice;
            return m_released;
        }

        /** The row of period labels (charts without a toolbar); returns its height. */
        private int paintLabels(Canvas canvas, ChartColors colors, final ChartTask task) {
            // The callback records the row's height through setHeight; the returned height is 0 if
            // it never does.
            final ChartModelLabels callback = new ChartModelLabels(task);
            ChartLabels labels = new ChartLabels(callback);
            labels.drawLabels(canvas, colors, 0, -1, false);
            // Kept so onTouch can hit-test the labels painted here.
            m_labels = labels;
            return callback.m_height;
        }

        private static void paintGrid(Canvas canvas, Paint paint, ChartColors colors, ChartSlice slice, ChartDataSource data) {
            Scaler y = slice.getScaler();
            long top = y.toValue(slice.getHeight());
            long bottom = y.toValue(slice.getYMin());
            long step = Math.max(1, slice.getTimestamp());
            // Grid lines start at the first multiple of the step inside the range: values 993 to
            // 1207 with step 50 give lines at 1000, 1050 and on up to 1200.
            for (long v = (long) Math.ceil(Math.min(top, bottom) / (double) step) * step; v <= Math.max(top, bottom); v += step) {
                float py = y.toPixelFloat(v);
                paint.setColor(colors.getGridColor());
                canvas.drawLine(slice.getXMin(), py, slice.getXMax(), py, paint);
                paint.setColor(colors.getTextColor());
                // Labels sit 4 pixels right of the plot, a third of the text size below the line,
                // so the text is roughly centred on it.
                canvas.drawText(data.getSettings().format(v, (long) data.getScale()), slice.getXMax() + 4, py + paint.getTextSize() / 3, paint);
            }
        }

        private void paintBars(Canvas canvas, Paint paint, ChartColors colors, ChartSlice slice, ChartDataSource data) {
            Scaler x = slice.getPrimaryScaler();
            Scaler y = slice.getScaler();
            ChartType type = m_builder.getChartType();
            // A bar body is 35% of a bar width on each side of its centre, at least 1 pixel, and
            // strokes are a third of that.
            float half = Math.max(1f, x.getScale() * 0.35f);
            Path line = new Path();
            paint.setStrokeWidth(Math.max(1f, half / 3));
            for (int i = 0, n = data.getBarCount(); i < n && !m_released; i++) {
                ChartBars.ChartBar bar = data.getBarAt(i);
                float px = x.toPixelFloat(i);
                float close = y.toPixelFloat(bar.getClose());
                // A line chart only collects the closes into one path, stroked after the loop in
                // the price colour.
                if (type == ChartType.LINE) {
                    if (i == 0) {
                        line.moveTo(px, close);
                    } else {
                        line.lineTo(px, close);
                    }
                    continue;
                }
                float open = y.toPixelFloat(bar.getOpen());
                // A bar whose close equals its open counts as rising.
                paint.setColor(bar.getClose() >= bar.getOpen() ? colors.getUpColor() : colors.getDownColor());
                canvas.drawLine(px, y.toPixelFloat(bar.getHigh()), px, y.toPixelFloat(bar.getLow()), paint);
                if (type == ChartType.CANDLE) {
                    paint.setStyle(Paint.Style.FILL);
                    // The extra pixel keeps a candle with open equal to close visible as a 1-pixel
                    // body.
                    canvas.drawRect(px - half, Math.min(open, close), px + half, Math.max(open, close) + 1, paint);
                } else {
                    // OHLC bars mark the open on the left of the range line and the close on the
                    // right.
                    canvas.drawLine(px - half, open, px, open, paint);
                    canvas.drawLine(px, close, px + half, close, paint);
                }
            }
            if (type == ChartType.LINE) {
                paint.setColor(colors.getPriceColor());
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(line, paint);
            }
            // The shared paint is put back to FILL, as paintTimes uses it for text.
            paint.setStyle(Paint.Style.FILL);
        }

        /** The times of a few bars under the chart. */
        private static void paintTimes(Canvas canvas, Paint paint, ChartColors colors, ChartSlice slice, ChartDataSource data, int height) {
            int n = data.getBarCount();
            if (n == 0) {
                return;
            }
            SimpleDateFormat format = timeFormat(data);
            paint.setColor(colors.getTextColor());
            // As many times as fit at 1.5 sample label widths each, between 1 and the bar count.
            int labels = Math.max(1, Math.min(n, (int) (slice.getWidth() / (paint.measureText("00 Mmm 00") * 1.5f))));
            for (int k = 0; k < labels; k++) {
                // Spreads the labels from the first bar to the last: 100 bars and 5 labels give
                // bars 0, 24, 49, 74 and 99. The long product keeps k times n from overflowing.
                int i = (int) ((long) k * (n - 1) / Math.max(1, labels - 1));
                String t = format.format(new Date(data.getBarAt(i).getTime()));
                float px = slice.getPrimaryScaler().toPixelFloat(i) - paint.measureText(t) / 2;
                // Each time is centred under its bar and clamped so it stays between the left edge
                // and the plot's right end.
                canvas.drawText(t, Math.max(0, Math.min(px, slice.getXMax() - paint.measureText(t))), height - paint.getTextSize() / 2, paint);
            }
        }

        /** Times of day for bars shorter than a day, dates otherwise. */
        private static SimpleDateFormat timeFormat(ChartDataSource data) {
            // Bars shorter than a day, measured in milliseconds, show times of day. The US locale
            // fixes the month names.
            return new SimpleDateFormat(data.getStepValue() < 24L * 3600 * 1000 ? "HH:mm" : "d MMM yy", Locale.US);
        }

        @Override
        boolean onTouch(MotionEvent event, PointF downPoint, ChartConnectionListener labelListener) {
            ChartLabels labels = m_labels;
            // Labels react only to the finger lifting, and only when there is a listener to pass
            // the label to.
            if (labels != null && event.getActionMasked() == MotionEvent.ACTION_UP && labelListener != null) {
                String label = labels.hitTest(event, downPoint);
                if (label != null) {
                    labelListener.onMessage(label);
                    return true;
                }
            }
            // Touches that hit no label go to the trader's lines, if the chart has a trader.
            return m_traderPainter != null && m_traderPainter.onTouch(event, downPoint);
        }

        @Override
        ChartPaintable.Value valueAt(float px) {
            ChartSlice slice = m_slice;
            ChartDataSource data = m_builder.getData();
            if (slice == null || data.getBarCount() == 0) {
                return null;
            }
            // Maps the pixel back to a bar index and clamps it to the bars, so a touch past either
            // end picks the first or last bar.
            int i = (int) Math.max(0, Math.min(data.getBarCount() - 1, slice.getPrimaryScaler().toValue(px)));
            ChartBars.ChartBar bar = data.getBarAt(i);
            // The price is the close divided by the data's scale: a close of 12345 at scale 100
            // gives 123.45.
            return new ChartPaintable.Value(bar.getClose() / data.getScale(), timeFormat(data).format(new Date(bar.getTime())));
        }

        @Override
        public Object getPaintInfo() {
            return m_mode;
        }

        @Override
        public void release() {
            // The flag is set before the bitmap is freed, so a paint running on another thread
            // stops at its next check.
            m_released = true;
            super.release();
        }
    }

    /** The period labels of a chart: the contract's periods or bar sizes, the task's own marked. */
    private static class ChartModelLabels implements LabelCallback {
        private final ChartTask m_task;
        private int m_height;

        ChartModelLabels(ChartTask task) {
            m_task = task;
        }

        @Override public String getText() { return null; }

        @Override public int getMinX() { return 0; }

        @Override public int getMaxX() { return 0; }

        @Override public String getPeriod() { return m_task.getPeriod(); }

        @Override public List<String> getLabels() {
            // No labels when the task has no model or no contract record matches its conid and
            // exchange.
            OrderRecord record = m_task.getModel() == null ? null : Control.getInstance().findContractByConid(m_task.getModel().getConidExchange());
            return record == null ? null : record.getLabels(m_task);
        }

        @Override public void setHeight(int height) { m_height = height; }

        @Override public void setWidth(int width) { }
    }
}
