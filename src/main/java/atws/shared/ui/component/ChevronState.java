/*
 * Strokes an open, round-capped chevron of two arms in the drawable's bounds, pointing up, down,
 * left or right. The stroke starts grey and two density-scaled pixels wide; colour, thickness,
 * direction and the inner-square mode can be changed, each asking for a redraw. Every draw insets
 * the bounds by half the stroke, optionally shrinks them to a centred square, and builds the path
 * from that box.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A chevron (an open arrow head) pointing in one of four directions.
 */
public class ChevronState extends Drawable {

    /** The order is the one of the direction attribute. */
    public enum ChevronDirection {
        UP, DOWN, LEFT, RIGHT
    }

    /** Pointing down (an expanded group) and to the end (a collapsed one). */
    public static final ChevronDirection DOWN = ChevronDirection.DOWN;
    public static final ChevronDirection END = ChevronDirection.RIGHT;

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path m_path = new Path();
    private ChevronDirection m_direction = ChevronDirection.DOWN;
    private boolean m_innerBounds = true;

    public ChevronState(Context context) {
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeCap(Paint.Cap.ROUND);
        m_paint.setStrokeJoin(Paint.Join.ROUND);
        // Two pixels per density unit, so the default line keeps its width across screen
        // densities.
        m_paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        m_paint.setColor(0xFF808080);
    }

    public void setDirection(ChevronDirection direction) {
        m_direction = direction;
        invalidateSelf();
    }

    public void setColor(int color) {
        m_paint.setColor(color);
        invalidateSelf();
    }

    /**
     * The thickness is taken in pixels, not scaled by density as the default is.
     */
    public void setThickness(int thickness) {
        m_paint.setStrokeWidth(thickness);
        invalidateSelf();
    }

    /**
     * @param innerBounds the chevron is drawn inside a square centred in the bounds (else it fills
     *                    the bounds)
     */
    public void setInnerBounds(boolean innerBounds) {
        m_innerBounds = innerBounds;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect b = getBounds();
        // Half the stroke lies outside the path, so insetting by it keeps the whole line within
        // the bounds.
        final float inset = m_paint.getStrokeWidth() / 2;
        float left = b.left + inset;
        float top = b.top + inset;
        float right = b.right - inset;
        float bottom = b.bottom - inset;
        if (m_innerBounds) {
            // The square's side is half the shorter side of the inset box; e.g. bounds 0,0 to
            // 40,20 with a stroke of 2 give the box 1..39 by 1..19, a side of 9 and the square
            // 15.5..24.5 by 5.5..14.5.
            final float size = Math.min(right - left, bottom - top) / 2;
            final float cx = (left + right) / 2;
            final float cy = (top + bottom) / 2;
            left = cx - size / 2;
            right = cx + size / 2;
            top = cy - size / 2;
            bottom = cy + size / 2;
        }
        final float cx = (left + right) / 2;
        final float cy = (top + bottom) / 2;
        m_path.reset();
        switch (m_direction) {
            case UP:
                // Each arm spans half the box's width and half its height, the tip a quarter
                // height above the centre and the ends a quarter below; in the square above, tip
                // at y 7.75 and ends at y 12.25.
                m_path.moveTo(left, cy + (bottom - top) / 4);
                m_path.lineTo(cx, cy - (bottom - top) / 4);
                m_path.lineTo(right, cy + (bottom - top) / 4);
                break;
            case DOWN:
                m_path.moveTo(left, cy - (bottom - top) / 4);
                m_path.lineTo(cx, cy + (bottom - top) / 4);
                m_path.lineTo(right, cy - (bottom - top) / 4);
                break;
            case LEFT:
                m_path.moveTo(cx + (right - left) / 4, top);
                m_path.lineTo(cx - (right - left) / 4, cy);
                m_path.lineTo(cx + (right - left) / 4, bottom);
                break;
            // RIGHT, the same shape turned: the ends a quarter width left of the centre, the tip a
            // quarter right.
            default:
                m_path.moveTo(cx - (right - left) / 4, top);
                m_path.lineTo(cx + (right - left) / 4, cy);
                m_path.lineTo(cx - (right - left) / 4, bottom);
                break;
        }
        canvas.drawPath(m_path, m_paint);
    }

    @Override
    public void setAlpha(int alpha) {
        m_paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        m_paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
