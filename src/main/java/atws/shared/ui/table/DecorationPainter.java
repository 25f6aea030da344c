package atws.shared.ui.table;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.TextView;

/**
 * Draws a cell's mark at its start: a diamond in the text color for a frozen value, a square in the
 * tick's color (up or down) for the direction of the last change.
 */
public final class DecorationPainter {
    /** Sizes (px) of the marks. */
    public static final int DIAMOND = 12;
    public static final int TICK = 10;

    private DecorationPainter() {
    }

    public static void drawDecoration(TextView view, Canvas canvas, int size, int offset) {
        float cx = offset + size / 2f;
        float cy = view.getHeight() / 2f;
        Path p = new Path();
        p.moveTo(cx, cy - size / 2f);
        p.lineTo(cx + size / 2f, cy);
        p.lineTo(cx, cy + size / 2f);
        p.lineTo(cx - size / 2f, cy);
        p.close();
        canvas.drawPath(p, paint(view.getCurrentTextColor()));
    }

    public static void drawDecoration(TextView view, Canvas canvas, int size, int color, int offset) {
        float top = (view.getHeight() - size) / 2f;
        canvas.drawRect(offset, top, offset + size, top + size, paint(color));
    }

    private static Paint paint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }
}
