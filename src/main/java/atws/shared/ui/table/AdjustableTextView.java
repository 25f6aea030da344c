/*
 * Remembers a largest text size and, after each layout, shrinks the drawn size one pixel at a time
 * until the text fits the width inside the compound paddings or the minimum is reached. Calls to
 * setTextSize update the remembered largest size. The shrinking in onLayout goes through super, so
 * it leaves that size alone.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its text (down to a minimum size) until the text fits its width.
 */
public class AdjustableTextView extends AppCompatTextView {
    private float m_maxTextSizePx;
    private float m_minTextSizePx;

    public AdjustableTextView(Context context) {
        this(context, null);
    }

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_maxTextSizePx = getTextSize();
        // The default minimum is half the starting size, for example 24px gives 12px.
        m_minTextSizePx = m_maxTextSizePx / 2;
    }

    public void minTextSizeDip(float dip) {
        m_minTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
        // Asks for a new layout so onLayout fits the text again with the new minimum.
        requestLayout();
    }

    /**
     * Sets the largest text size, in pixels.
     */
    public void textSize(float px) {
        m_maxTextSizePx = px;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // getTextSize returns pixels, so a size given in any unit is stored as px.
        m_maxTextSizePx = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || getText() == null) {
            return;
        }
        // Starts from the largest size on every layout, so text that has become shorter can grow
        // back.
        float size = m_maxTextSizePx;
        getPaint().setTextSize(size);
        while (size > m_minTextSizePx && getPaint().measureText(getText().toString()) > available) {
            size -= 1f;
            getPaint().setTextSize(size);
        }
        if (size != super.getTextSize()) {
            // Goes through super so the override above does not record the shrunk size as the new
            // largest one.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            m_maxTextSizePx = Math.max(m_maxTextSizePx, size);
        }
    }
}
