package atws.shared.chart;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * How chart text is painted: smooth, in the default typeface, at the chart's font size.
 */
final class DebugFlags {
    private DebugFlags() {
    }

    static void setupPaint(Paint paint, int textSize) {
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textSize);
    }
}
