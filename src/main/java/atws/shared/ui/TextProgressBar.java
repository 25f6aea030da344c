/*
 * A determinate horizontal progress bar on a 0 to 100 scale. It draws the bar first, then a text
 * centered over it.
 */
package atws.shared.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with a text written over it.
 */
public class TextProgressBar extends ProgressBar {
    private final Paint m_textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect m_bounds = new Rect();
    /**
     * Never null: setText turns null into "", so onDraw can always measure it.
     */
    private String m_text = "";

    public TextProgressBar(Context context) {
        this(context, null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
        setMax(100);
        m_textPaint.setColor(0xFF000000);
        // 14 times scaledDensity gives 14 sp in pixels, which follows the user's font size.
        m_textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        m_text = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        m_textPaint.getTextBounds(m_text, 0, m_text.length(), m_bounds);
        // Centered from the measured bounds: a width of 200 and a text 60 wide give x 70, and a
        // height of 40 and a text 10 high give a baseline y of 25.
        final float x = (getWidth() - m_bounds.width()) / 2f;
        final float y = (getHeight() + m_bounds.height()) / 2f;
        canvas.drawText(m_text, x, y, m_textPaint);
    }
}
