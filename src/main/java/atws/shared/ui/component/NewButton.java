/*
 * Button that paints its own rounded background, border and single-line text instead of the
 * platform drawables. Colors and sizes start from app resources and are overridden by the
 * NewButton styled attributes at construction. onSizeChanged sets the padded text area and fits
 * the text size to it, setText resets the size and refits, and onDraw stores the canvas for the
 * protected draw helpers, which subclasses can reuse through the getters.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;
import utils.AppLog;

public class NewButton extends Button {
    private static final float cornerRadius = ResourceStrings.getDimension(AppResources.DimenIds.link_button_radius);
    protected static final float borderWidth = ResourceStrings.getDimension(AppResources.DimenIds.link_button_border_width);

    private int borderColor, pressedColor;
    private int backgroundColor = ResourceStrings.getColor(AppResources.ColorIds.link_button_bg_color);
    private int disabledBackgroundColor = ResourceStrings.getColor(AppResources.ColorIds.link_button_disabled_bg_color);
    private int disabledForegroundColor = ResourceStrings.getColor(AppResources.ColorIds.link_button_disabled_fg_color);
    private int mainColor = ResourceStrings.getColor(AppResources.ColorIds.link_button_main_color);
    private float baseTextSize;
    private float minTextSize = ViewUtils.density() * 7;
    private int textWidth;
    private float roundRadius;
    private String text = "";
    private boolean upperCase = false;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF boundsF = new RectF();
    private Rect textBounds;

    public NewButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);
    }

    /**
     * Holds only the canvas of the most recent onDraw; the draw helpers rely on onDraw having set
     * it before they run.
     */
    protected Canvas getCanvas() {
        return canvas;
    }

    private Canvas canvas;

    protected int getMainColor() {
        return mainColor;
    }

    protected int getDisabledForegroundColor() {
        return disabledForegroundColor;
    }

    protected float getBaseTextSize() {
        return baseTextSize;
    }

    protected int getTextWidth() {
        return textWidth;
    }

    protected float getMinTextSize() {
        return minTextSize;
    }


    protected void setBaseTextSize(float baseTextSize) {
        this.baseTextSize = baseTextSize;
    }

    protected void setTextWidth(int textWidth) {
        this.textWidth = textWidth;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        loadAttributes(context, attrs);

        // Runs after the attributes are applied, so the pressed shade derives from any background
        // color set in XML.
        computePressedColor(backgroundColor);

        // Replaces the default button background, since drawBackground paints the shape itself.
        setBackgroundResource(AppResources.DrawableIds.button_background_nullifier);
        setMaxLines(1);
    }

    public void setButtonBackgroundColor(int newBackgroundColor){
        backgroundColor = newBackgroundColor;
        computePressedColor(backgroundColor);
    }

    protected void computePressedColor(int backgroundColor) {
        final float[] hsv = new float[3];
        Color.colorToHSV(backgroundColor, hsv);
        // Darkens by scaling brightness: value 1.0 becomes 0.8 and 0.5 becomes 0.4, with hue and
        // saturation kept.
        hsv[2] *= 0.8f; // value component
        pressedColor = Color.HSVToColor(hsv);
    }

    protected void drawBackground() {
        // Draw background
        textPaint.setColor(isPressed() ? pressedColor : (isEnabled() ? backgroundColor : disabledBackgroundColor));
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(boundsF, roundRadius, roundRadius, textPaint);

        // Draw border
        textPaint.setColor(isEnabled() ? borderColor : disabledBackgroundColor);
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setStrokeWidth(borderWidth);
        canvas.drawRoundRect(boundsF, roundRadius, roundRadius, textPaint);
    }

    protected void drawText() {

        final TextPaint paint = getPaint();

        paint.setColor(isEnabled() ? this.mainColor : this.disabledForegroundColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // Uses the stored display text, upper-cased when requested, not getText(), and cuts it
        // with an ellipsis to the fitted width.
        final String ellipsized = (String)
                TextUtils.ellipsize(text, getPaint(), textWidth, TextUtils.TruncateAt.END);

        // Baseline centering: ascent is negative, so with ascent -30 and descent 8 the baseline is
        // centerY + 11, which puts the middle of the glyphs on centerY. textBounds exists only
        // after onSizeChanged.
        canvas.drawText(
                ellipsized,
                textBounds.centerX(),
                textBounds.centerY()- (paint.descent() + paint.ascent()) / 2,
                paint);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                AppResources.StyleableAttrs.NewButton,
                0, 0);
        // A failing attribute read is logged and the defaults are kept; the TypedArray is recycled
        // either way.
        try {
            applyAttributes(a);
        }
        catch (Exception ex) {
            AppLog.err(ex);
        }
        finally {
            a.recycle();
        }
    }

    protected void applyAttributes(TypedArray a) {
        // Read before mainColor is overwritten, so when no border color is set the border uses the
        // resource main color, not the XML foreground color.
        borderColor = a.getColor(AppResources.StyleableAttrs.NewButton_border_color, mainColor);
        backgroundColor = a.getColor(AppResources.StyleableAttrs.NewButton_background_color, backgroundColor);
        mainColor = a.getColor(AppResources.StyleableAttrs.NewButton_foreground_color, mainColor);
        roundRadius = a.getDimensionPixelOffset(AppResources.StyleableAttrs.NewButton_border_round_radius_dip, (int)cornerRadius);
        minTextSize = a.getDimension(AppResources.StyleableAttrs.NewButton_min_text_size, minTextSize);
        upperCase = a.getBoolean(AppResources.StyleableAttrs.NewButton_upper_case, false);
    }

    protected void updateTextLayout(int width, int height /* ignore for now */) {
        // Store the font size so we can reset it every time we change the string
        if (baseTextSize == 0.0f) {
            baseTextSize = getPaint().getTextSize();
        }
        else {
            getPaint().setTextSize(baseTextSize);
        }

        textWidth = width;
        updateDisplayText();
    }

    private void updateDisplayText() {
        if (!isInEditMode()) {
            text = getText().toString();
            if (upperCase) {
                text = text.toUpperCase();
            }
            if (!text.isEmpty()) {
                // Fitting is handed to ViewUtils with the available width, minTextSize and the
                // line limit; empty text skips it.
                ViewUtils.fitTextSize(this, text, textWidth, (int)minTextSize, getMaxLines());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;
        drawBackground();
        if (!text.isEmpty()) {
            drawText();
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType t) {
        // Reset the font size to the stored base size before changing the string
        if (getPaint() != null && baseTextSize != 0.0f) {
            getPaint().setTextSize(baseTextSize);
        }
        super.setText(text, t);
        updateDisplayText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (textBounds == null) {
            textBounds = new Rect();
        }
        // The text area is the view minus padding; a 300-pixel view with 16 padding on each side
        // leaves 268 for the text.
        textBounds.set(
                getPaddingLeft(),
                getPaddingTop(),
                w - getPaddingRight(),
                h - getPaddingBottom());

        updateTextLayout(textBounds.width(), textBounds.height());

        final float right = w;
        final float bottom = h;

        // The background spans the whole view, padding included.
        boundsF.set(new RectF(0, 0, right, bottom));
    }

}
