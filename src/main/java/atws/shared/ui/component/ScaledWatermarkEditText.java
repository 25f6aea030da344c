/*
 * Edit text that, while empty, shrinks its hint so it fits the width it is measured at. Text and
 * focus changes request a layout so that onMeasure runs again. Each measure pass first restores
 * the text size captured on the first pass, so a hint shrunk earlier does not leave typed text
 * small.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import atws.shared.util.ViewUtils;

public class ScaledWatermarkEditText extends AppCompatEditText {

    /**
     * Lower bound handed to ViewUtils.fitTextSize, so the hint is never asked to shrink below it.
     */
    private float m_minTextSizeDip = 7f;
    /**
     * Paint text size captured on the first measure pass; zero means it has not been captured yet.
     */
    private float m_textSize;

    public ScaledWatermarkEditText(Context context) {
        super(context);
    }

    public ScaledWatermarkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledWatermarkEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass records the size; later passes reset the paint to it before any fitting,
        // so shrinking always starts from the full size.
        if (m_textSize == 0) {
            m_textSize = getPaint().getTextSize();
        } else {
            getPaint().setTextSize(m_textSize);
        }
        if (getText().length() == 0) {
            // The width the hint can use is the measured width minus the horizontal padding.
            int availableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

            if (!isInEditMode()) {
                // shrink the hint so that it fits into the available width
                ViewUtils.fitTextSize(this, getHint(), availableWidth, m_minTextSizeDip);
            }
        }
        // The paint size is settled before the parent measures, so the measured height reflects
        // the fitted hint.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
