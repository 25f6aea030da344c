package atws.activity.partitions;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Background of the portfolio header: the window colour with a strip of the table header colour
 * along the bottom, joining the header to the table below.
 */
public class HeaderBackgroundDrawable extends Drawable {
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int m_bgColor;
    private final int m_headerColor;

    public HeaderBackgroundDrawable(int bgColor, int headerColor) {
        m_bgColor = bgColor;
        m_headerColor = headerColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        m_paint.setColor(m_bgColor);
        canvas.drawRect(b, m_paint);
        int strip = Math.max(1, b.height() / 8);
        m_paint.setColor(m_headerColor);
        canvas.drawRect(b.left, b.bottom - strip, b.right, b.bottom, m_paint);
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
        return PixelFormat.OPAQUE;
    }
}
