/*
 * Draws a close "X" as two diagonal lines using a paint whose color and stroke width come from XML
 * attributes. When attached outside the layout editor, it passes its parent and fixed offsets to
 * ViewUtils.extendTouchArea.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;
import utils.AppLog;

public class CloseIcon extends View {

    private Paint paint = new Paint();
    /**
     * Subtracted from the measured size, so the lines stop short of the right and bottom edges.
     */
    private final float gap = getResources().getDimension(R.dimen.component_gap);

    private int color = ResourceStrings.getColor(R.color.GRAY);
    /**
     * In pixels, read with getInt, so the attribute is a plain integer rather than a dimension.
     */
    private int strokeWidth = 2;


    public CloseIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        updatePaint();
    }

    private void updatePaint() {
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // Skipped in the layout editor preview, where isInEditMode is true.
            ViewUtils.extendTouchArea(this, (View) getParent(), -5, -15, 5, 15);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = getMeasuredHeight() - gap;
        float width = getMeasuredWidth() - gap;
        // Example: a 40x40 view with a gap of 8 draws (0,0)-(32,32) and (32,0)-(0,32).
        canvas.drawLine(0, 0, width, height, paint);
        canvas.drawLine(width, 0, 0, height, paint);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CloseIcon, 0, 0);
        try {
            // Current field values serve as defaults; if reading throws, the error is logged and
            // updatePaint uses whatever was set.
            applyAttributes(attributes);
        } catch (Exception e) {
            AppLog.error(e);
        } finally {
            attributes.recycle();
        }
    }

    protected void applyAttributes(TypedArray attributes) {
        color = attributes.getColor(R.styleable.CloseIcon_icon_color, color);
        strokeWidth = attributes.getInt(R.styleable.CloseIcon_icon_stroke_width, strokeWidth);
    }
}
