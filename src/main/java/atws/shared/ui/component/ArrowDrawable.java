/*
 * Draws a solid anti-aliased triangle filling the drawable's bounds, its tip at the middle of the
 * side the direction names and its base along the opposite side. Direction and colour can change
 * after creation; each change asks the host to redraw, and the path is rebuilt from the current
 * bounds on every draw.
 */
package atws.shared.ui.component;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled triangle pointing north, south, east or west (the arrow of a tooltip or slider).
 */
public class ArrowDrawable extends Drawable {

    public enum Direction {
        NORTH, SOUTH, EAST, WEST
    }

    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path m_path = new Path();
    private Direction m_direction = Direction.NORTH;

    public ArrowDrawable(int color) {
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(color);
    }

    public void setDirection(Direction direction) {
        m_direction = direction;
        invalidateSelf();
    }

    public Direction getDirection() {
        return m_direction;
    }

    public void setColor(int color) {
        m_paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect b = getBounds();
        // Rebuilt each time so that a change of bounds or direction is picked up; e.g. bounds 0,0
        // to 20,10 pointing north give the corners (0,10), (10,0) and (20,10).
        m_path.reset();
        switch (m_direction) {
            case NORTH:
                m_path.moveTo(b.left, b.bottom);
                m_path.lineTo(b.exactCenterX(), b.top);
                m_path.lineTo(b.right, b.bottom);
                break;
            case SOUTH:
                m_path.moveTo(b.left, b.top);
                m_path.lineTo(b.exactCenterX(), b.bottom);
                m_path.lineTo(b.right, b.top);
                break;
            case EAST:
                m_path.moveTo(b.left, b.top);
                m_path.lineTo(b.right, b.exactCenterY());
                m_path.lineTo(b.left, b.bottom);
                break;
            // WEST: base on the right edge, tip at the middle of the left one.
            default:
                m_path.moveTo(b.right, b.top);
                m_path.lineTo(b.left, b.exactCenterY());
                m_path.lineTo(b.right, b.bottom);
                break;
        }
        m_path.close();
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
        // Reported as translucent since only the triangle is painted and the rest of the bounds
        // stays clear.
        return PixelFormat.TRANSLUCENT;
    }
}
