/*
 * Draws a chevron through a ChevronState drawable within the view's padded area. The direction,
 * color, thickness and inner-bounds settings come from XML attributes or from setDirection, and
 * every onDraw pushes them into the drawable before drawing. The bounds Rect is made on the first
 * size change, or lazily on first draw, and is reused after that.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.R;
import utils.AppLog;

public class ChevronView extends View {
    /**
     * Created before any attributes are read, so setDirection works at any point after
     * construction.
     */
    private ChevronState chevronDrawable;
    private int chevronColor;
    private int chevronThickness;
    private ChevronState.ChevronDirection direction;
    private Rect bounds;
    private boolean innerBounds = true;

    public ChevronView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public void setDirection(ChevronState.ChevronDirection direction) {
        this.direction = direction;
        chevronDrawable.setDirection(direction);
        invalidate();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        chevronDrawable = new ChevronState(context);
        if (attrs != null) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChevronView, 0, 0);
            try {
                // The attribute is an enum ordinal index; an index out of range throws, and
                // because this is the first read, color, thickness and inner bounds then keep
                // their field defaults.
                direction = ChevronState.ChevronDirection.values()[attributes.getInt(R.styleable.ChevronView_direction, 0)];
                chevronColor = attributes.getColor(R.styleable.ChevronView_chevron_color, Color.GREEN);
                chevronThickness = attributes.getDimensionPixelOffset(R.styleable.ChevronView_chevron_thickness, 0);
                innerBounds = attributes.getBoolean(R.styleable.ChevronView_chevron_inner_bounds, true);
            } catch (Exception e) {
                AppLog.error(e);
            } finally {
                attributes.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Zero color or thickness means unset, and the drawable keeps its own values; without
        // attrs both stay zero.
        if (chevronColor != 0) {
            chevronDrawable.setColor(chevronColor);
        }
        if (chevronThickness != 0) {
            chevronDrawable.setThickness(chevronThickness);
        }
        if (direction != null) {
            chevronDrawable.setDirection(direction);
        }
        chevronDrawable.setInnerBounds(innerBounds);
        // Covers a draw that happens before onSizeChanged.
        if (bounds == null) {
            bounds = createBounds(getWidth(), getHeight());
        }
        chevronDrawable.setBounds(bounds);
        chevronDrawable.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (bounds == null) {
            bounds = createBounds(w, h);
        } else {
            // Example: w=100, h=50 and padding 4 on every side give (4,4,96,46).
            bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }
    }

    private Rect createBounds(int contentWidth, int contentHeight) {
        return new Rect(getPaddingLeft(), getPaddingTop(), contentWidth - getPaddingRight(), contentHeight - getPaddingBottom());
    }
}
