package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * What the chart shows at one time: a painted bitmap, or only a message (loading, no data, an
 * error). A BarSnapshot paints the bars of a chart data builder into a bitmap.
 */
public class ChartDataSnapshot {
    private final String m_message;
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

    public String getErrorText() {
        return m_bitmap == null ? m_message : null;
    }

    public boolean isFinal() {
        return m_final;
    }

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
     * Paints into canvas; true when painting was cancelled.
     */
    public boolean paint(Canvas canvas, int width, int height, ChartColors colors, float scale) {
        return true;
    }

    public void release() {
        if (m_bitmap != null) {
            m_bitmap.recycle();
            m_bitmap = null;
        }
    }

    /**
     * Bars of a chart, painted as a frame with the bar count.
     */
    public static class BarSnapshot extends ChartDataSnapshot {
        private final ChartDataBuilder m_builder;
        private final ChartView.ChartMode m_mode;
        private volatile boolean m_released;

        public BarSnapshot(ChartDataBuilder builder, boolean showStudies, boolean fullScreen, boolean isFinal, ChartView.ChartMode mode) {
            super(null, isFinal);
            m_builder = builder;
            m_mode = mode;
        }

        @Override
        public boolean paint(Canvas canvas, int width, int height, ChartColors colors, float scale) {
            if (m_released) {
                return true;
            }
            canvas.drawColor(colors.getBackgroundColor());
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(colors.getPriceColor());
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(1, 1, width - 1, height - 1, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(12 * Math.max(1f, scale / 12f));
            canvas.drawText(m_builder.getBarCount() + " bars", 8, height - 8, paint);
            return m_released;
        }

        @Override
        public Object getPaintInfo() {
            return m_mode;
        }

        @Override
        public void release() {
            m_released = true;
            super.release();
        }
    }
}
