package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

/**
 * Timings of a view's measure, layout, draw, text changes and invalidations, drawn over the view
 * while the UI timing logs are on (UiDebugFlags).
 */
public class PerfStats {

    /** Counts the calls of one step and the time they took. */
    public static class Timer {
        private long m_start;
        private long m_total;
        private int m_count;

        public void start() {
            m_start = System.nanoTime();
        }

        public void stop() {
            m_total += System.nanoTime() - m_start;
            m_count++;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%d/%.1fms", m_count, m_total / 1e6);
        }
    }

    public final Timer measure = new Timer();
    public final Timer layout = new Timer();
    public final Timer draw = new Timer();
    public final Timer setText = new Timer();
    public final Timer invalidate = new Timer();
    private final Paint m_paint = new Paint();

    private PerfStats(int color) {
        m_paint.setColor(color);
        m_paint.setTextSize(18);
    }

    /** Stats in the color, or null while the UI timing logs are off. */
    public static PerfStats create(int color) {
        return UiDebugFlags.enabled ? new PerfStats(color) : null;
    }

    /** Draws the timings over the view (at its bottom, or its top). */
    public void drawOverlay(Canvas canvas, View view, boolean top) {
        String text = "m" + measure + " l" + layout + " d" + draw + " t" + setText + " i" + invalidate;
        canvas.drawText(text, 0, top ? m_paint.getTextSize() : view.getHeight() - 2, m_paint);
    }
}
