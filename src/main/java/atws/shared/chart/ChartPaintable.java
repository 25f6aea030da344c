package atws.shared.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import app.chart.ChartData;
import app.chart.ChartPainter;
import app.chart.ChartSlice;
import app.chart.ChartState;
import app.chart.LabelFormats;
import app.chart.LabelFormatter;
import app.chart.Scaler;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;

/**
 * Paints one series of chart values into a slice of the chart: its lines, its value labels and its
 * frame, with the slice's scalers (bar index to x, value to y). Slices keep their top pixel as
 * height and their bottom pixel as yMin.
 */
public abstract class ChartPaintable extends ChartPainter {
    private final boolean m_visible;
    private final Style m_style;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Canvas m_canvas;
    private ChartColors m_colors;
    private int m_left;
    private int m_bottom;
    private int m_right;
    private int m_top;

    protected ChartPaintable(ChartData data, boolean visible, Style style) {
        super(data, 0);
        m_visible = visible;
        m_style = style;
        m_paint.setTextSize(ResourceStrings.getDimension(AppResources.DimenIds.chart_font_size));
    }

    public ChartData getData() {
        return data;
    }

    public Style getStyle() {
        return m_style != null ? m_style : new Style(0, m_visible);
    }

    protected Paint paint() {
        return m_paint;
    }

    protected Canvas canvas() {
        return m_canvas;
    }

    protected ChartColors colors() {
        return m_colors;
    }

    /** Forgets the area of the last paint. */
    public void reset() {
        m_left = m_right = m_top = m_bottom = 0;
    }

    /**
     * Paints into the canvas; false when the paint stopped. xd is the width of one bar (pixels).
     */
    public boolean draw(Canvas canvas, float xd, ChartColors colors, ChartState chartState, ChartSlice slice) {
        m_canvas = canvas;
        m_colors = colors;
        return isRunning() && draw(xd, chartState, slice);
    }

    public abstract boolean draw(float xd, ChartState chartState, ChartSlice slice);

    protected void setBounds(int left, int bottom, int right, int top) {
        m_left = left;
        m_bottom = bottom;
        m_right = right;
        m_top = top;
    }

    /** A line across the slice at the value. */
    protected boolean drawLine(ChartState chartState, float xd, long value, ChartSlice slice) {
        if (!isRunning()) {
            return false;
        }
        float y = slice.getScaler().toPixelFloat(value);
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(1);
        m_paint.setColor(m_colors.getGridColor());
        m_canvas.drawLine(slice.getXMin(), y, slice.getXMax(), y, m_paint);
        return true;
    }

    /**
     * The values of the slice's grid (every slice.getTimestamp() values) as labels right of it.
     */
    protected boolean drawLabels(ChartState chartState, float xd, ChartSlice slice) {
        Scaler scaler = slice.getScaler();
        long top = scaler.toValue(slice.getHeight());
        long bottom = scaler.toValue(slice.getYMin());
        long step = Math.max(1, slice.getTimestamp());
        LabelFormatter formatter = createFormatter(Math.min(top, bottom), Math.max(top, bottom));
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(m_colors.getTextColor());
        long first = (long) Math.ceil(Math.min(top, bottom) / (double) step) * step;
        for (long v = first; v <= Math.max(top, bottom); v += step) {
            if (!isRunning()) {
                return false;
            }
            float y = scaler.toPixelFloat(v);
            m_canvas.drawText(formatter.format(v, (long) getData().getScale()), slice.getXMax() + 4, y + m_paint.getTextSize() / 3, m_paint);
        }
        return true;
    }

    /** A frame line from (x1, y1) to (x2, y2); with axis, in the axis colour. */
    protected void drawFrame(int x1, int y1, int x2, int y2, boolean dashed, boolean axis) {
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(1);
        m_paint.setColor(axis ? m_colors.getAxisColor() : m_colors.getGridColor());
        m_paint.setPathEffect(dashed ? new DashPathEffect(new float[] {4, 4}, 0) : null);
        m_canvas.drawLine(x1, y1, x2, y2, m_paint);
        m_paint.setPathEffect(null);
    }

    /** The formatter of value labels between min and max. */
    protected LabelFormatter createFormatter(long min, long max) {
        return LabelFormats.selectFormatter(Math.max(Math.abs(min), Math.abs(max)), (long) getData().getScale(), getData().getSettings());
    }

    /** The colour and visibility of a series. */
    public static class Style {
        private final int m_color;
        private final boolean m_visible;

        public Style(int color, boolean visible) {
            m_color = color;
            m_visible = visible;
        }

        public int getColor() {
            return m_color;
        }

        public boolean isVisible() {
            return m_visible;
        }
    }

    /** The price and time of the bar a touch points at. */
    public static class Value {
        private final double m_price;
        private final String m_time;

        public Value(double price, String time) {
            m_price = price;
            m_time = time;
        }

        public double getPrice() {
            return m_price;
        }

        public String getTime() {
            return m_time;
        }
    }
}
