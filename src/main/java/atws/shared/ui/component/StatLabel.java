package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.connection.diagnostics.PerformanceTimer;

/**
 * Debug overlay of a view: the time spent drawing, measuring, laying out and invalidating it,
 * written over the view. Off unless ENABLED is set.
 */
public class StatLabel {
    public static boolean ENABLED = false;

    public final PerformanceTimer draw = new PerformanceTimer();
    public final PerformanceTimer measure = new PerformanceTimer();
    public final PerformanceTimer layout = new PerformanceTimer();
    public final PerformanceTimer invalidate = new PerformanceTimer();
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StatLabel(int color) {
        m_paint.setColor(color);
        m_paint.setTextSize(24);
    }

    public String getLabel() {
        return "d:" + draw.summary() + " m:" + measure.summary() + " l:" + layout.summary() + " i:" + invalidate.summary();
    }

    public void drawOverlay(Canvas canvas, View view, boolean reset) {
        canvas.drawText(getLabel(), view.getPaddingLeft() + 4, view.getHeight() - 8, m_paint);
        if (reset) {
            draw.reset();
            measure.reset();
            layout.reset();
            invalidate.reset();
        }
    }
}
