/*
 * Custom view that draws a rounded track with a thumb the user drags toward the far end. Releasing
 * the thumb past about nine tenths of the track animates it to the end and calls onSubmit;
 * releasing it earlier animates it back to the start. The State value pins the thumb at draw time:
 * INITIAL puts it at the start and SUBMIT at the end. MOVING leaves thumbX exactly as touch input
 * or the animator set it. onSizeChanged must run before drawing, because it sets bounds, makes
 * thumbSize equal to the view height, rounds the drawables and builds the shadow bitmap.
 * Right-to-left layouts mirror every position. In accessibility mode the track is replaced by one
 * button that reports onAccessibilityClick.
 */
package atws.shared.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;
import utils.AppLog;

/**
 * Slide-to-submit control; in accessibility mode it acts as a plain button.
 */
public class TwsSlider extends View {

    /**
     * Callbacks for a completed slide and for a release inside the view in accessibility mode.
     */
    public interface SubmitListener {
        void onSubmit(View v);

        void onAccessibilityClick(View v);
    }

    /**
     * INITIAL and SUBMIT fix the thumb at the start or end edge in onDraw; MOVING lets touch and
     * animation place it freely.
     */
    private enum State {
        INITIAL, MOVING, SUBMIT
    }

    private Drawable thumbBackground;
    private Drawable thumbImage;
    /**
     * Content rectangle inside the padding, set in onSizeChanged and used for every drawing step.
     */
    private Rect bounds;
    private Paint progressTextPaint;
    private Paint backgroundTextPaint;
    /**
     * Draws the accessibility-mode label; it starts at the background text size but uses the thumb
     * foreground colour.
     */
    private Paint thumbTextPaint;
    private String progressText;
    private String backgroundText;
    private String accessibilityText;
    private Drawable progressBackground;
    private Drawable sliderBackground;


    private int progressTextColor;
    private int backgroundTextColor;
    private int thumbForegroundColor;
    private int progressTextSize;
    private int backgroundTextSize;


    /**
     * Equals the view height after onSizeChanged, so the thumb is as wide as the view is tall. It
     * stays zero before the first size change.
     */
    private int thumbSize;
    /**
     * Horizontal centre of the thumb in view coordinates.
     */
    private int thumbX;
    /**
     * Last touch x, updated on every move, so each move applies only the increment since the
     * previous event.
     */
    private float touchStartX;
    private boolean dragging = false;
    private boolean accessibilityMode = false;
    /**
     * Darkening filter applied to the thumb background while the accessibility button is pressed.
     */
    private PorterDuffColorFilter pressedColorFilter;
    /**
     * Kept so that a new press on the thumb can cancel an animation still in progress.
     */
    private ValueAnimator animator = null;
    private SubmitListener submitListener = null;
    private State state;
    private Paint shadowPaint;
    /**
     * Square radial-gradient image of side equal to the height, drawn on either side of the thumb
     * as its shadow.
     */
    private Bitmap shadowBitmap;
    private Rect textBounds;
    /**
     * Horizontal offset of each shadow copy from the thumb position.
     */
    private int gap;
    /**
     * Upper cap on the measured width; initAttributes replaces it with the attribute value or
     * Float.MAX_VALUE.
     */
    private float maxWidth = Integer.MAX_VALUE;

    public TwsSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        pressedColorFilter = new PorterDuffColorFilter(ResourceStrings.getColor(R.color.DARKER_15), PorterDuff.Mode.SRC_ATOP);
        textBounds = new Rect();
        gap = ResourceStrings.getDimensionPixelSize(R.dimen.component_gap);

        initAttributes(context, attrs);
    }

    /**
     * Text affects the measured size, so both a layout and a redraw are requested.
     */
    public void setProgressText(String progressText) {
        this.progressText = progressText;
        requestLayout();
        invalidate();
    }

    public void setBackgroundText(String backgroundText) {
        this.backgroundText = backgroundText;
        requestLayout();
        invalidate();
    }

    public void setAccessibilityText(String accessibilityText) {
        this.accessibilityText = accessibilityText;
        requestLayout();
        invalidate();
    }

    public void setBackgroundTextColor(int backgroundTextColor) {
        this.backgroundTextColor = backgroundTextColor;
        backgroundTextPaint.setColor(backgroundTextColor);
        requestLayout();
        invalidate();
    }

    /**
     * Rounded with the current thumbSize. Before the first size change that is zero, which leaves
     * the drawable as given, and onSizeChanged rounds it later.
     */
    public void setThumbBackground(Drawable bg) {
        thumbBackground = roundDrawable(bg, thumbSize);
        requestLayout();
        invalidate();
    }

    public void setSliderBackground(Drawable drawable) {
        sliderBackground = roundDrawable(drawable, thumbSize);
        requestLayout();
        invalidate();
    }

    /**
     * Switches between drawing the slider track and drawing the single button.
     */
    public void setAccessibilityMode(boolean accessibilityMode) {
        this.accessibilityMode = accessibilityMode;
        requestLayout();
        invalidate();
    }

    /**
     * Reads styled attributes, using white text, a default text size, a black thumb and grey
     * backgrounds where none are given, then builds the three text paints.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TwsSlider, 0, 0);

        try {
            CharSequence text = a.getText(R.styleable.TwsSlider_progressText);
            // Missing texts become empty strings, so measuring and drawing never see null.
            progressText = (text != null) ? text.toString() : "";

            text = a.getText(R.styleable.TwsSlider_backgroundText);
            backgroundText = (text != null) ? text.toString() : "";

            text = a.getText(R.styleable.TwsSlider_accessibilityText);
            accessibilityText = (text != null) ? text.toString() : "";

            int defaultTextColor = ResourceStrings.getColor(R.color.WHITE);
            progressTextColor = a.getColor(R.styleable.TwsSlider_progressTextColor, defaultTextColor);
            backgroundTextColor = a.getColor(R.styleable.TwsSlider_backgroundTextColor, defaultTextColor);
            thumbForegroundColor = a.getColor(R.styleable.TwsSlider_thumbForegroundColor, defaultTextColor);

            float defaultTextSizeF = ResourceStrings.getDimension(R.dimen.tws_slider_default_text);
            progressTextSize = (int) a.getDimension(R.styleable.TwsSlider_progressTextSize, defaultTextSizeF);
            backgroundTextSize = (int) a.getDimension(R.styleable.TwsSlider_backgroundTextSize, defaultTextSizeF);

            thumbBackground = a.getDrawable(R.styleable.TwsSlider_thumbBackground);
            // If the attribute is absent, the enabled state stays as it was.
            setEnabled(a.getBoolean(R.styleable.TwsSlider_enabled, isEnabled()));

            if (thumbBackground == null) {
                thumbBackground = new ColorDrawable(ResourceStrings.getColor(R.color.BLACK));
            }

            // The thumbImage attribute chooses the drawable: 0 gives the arrow and 1 gives the
            // cross.
            int imageId = a.getInt(R.styleable.TwsSlider_thumbImage, 0);
            switch (imageId) {
                case 0:
                    thumbImage = new ArrowDrawable(thumbForegroundColor);
                    break;
                case 1:
                    thumbImage = new CrossDrawable(thumbForegroundColor);
                    break;
            }

            progressBackground = a.getDrawable(R.styleable.TwsSlider_progressBackground);
            if (progressBackground == null) {
                progressBackground = new ColorDrawable(ResourceStrings.getColor(R.color.GRAY));
            }

            sliderBackground = a.getDrawable(R.styleable.TwsSlider_sliderBackground);
            if (sliderBackground == null) {
                sliderBackground = new ColorDrawable(ResourceStrings.getColor(R.color.MED_GRAY));
            }

            // The Float.MAX_VALUE default means no width cap unless one is set.
            maxWidth = a.getDimension(R.styleable.TwsSlider_maximumWidth, Float.MAX_VALUE);
            accessibilityMode = a.getBoolean(R.styleable.TwsSlider_accessibilityMode, false);

            shadowPaint = new Paint();

            state = State.INITIAL;

        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }

        progressTextPaint = new Paint();
        progressTextPaint.setTextSize(progressTextSize);
        progressTextPaint.setColor(progressTextColor);
        progressTextPaint.setTextAlign(Paint.Align.CENTER);
        progressTextPaint.setAntiAlias(true);

        backgroundTextPaint = new Paint();
        backgroundTextPaint.setTextSize(backgroundTextSize);
        backgroundTextPaint.setColor(backgroundTextColor);
        backgroundTextPaint.setTextAlign(Paint.Align.CENTER);
        backgroundTextPaint.setAntiAlias(true);

        thumbTextPaint = new Paint();
        // The thumb label paint shares the background text size.
        thumbTextPaint.setTextSize(backgroundTextSize);
        thumbTextPaint.setColor(thumbForegroundColor);
        thumbTextPaint.setTextAlign(Paint.Align.CENTER);
        thumbTextPaint.setAntiAlias(true);

        bounds = new Rect();
    }

    /**
     * Desired height is three times the tallest text. Desired width is the widest text plus twice
     * its height, plus room for a square thumb. For example, text bounds of 100 by 20 give height
     * 60 and width 100 + 40 + 60 = 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int textWidth = 0;
        int textHeight = 0;

        if (AppLog.isNotEmpty(progressText)) {
            progressTextPaint.getTextBounds(progressText, 0, progressText.length(), textBounds);
            textHeight = textBounds.height() * 3;
            textWidth = textBounds.width() + textBounds.height() * 2;
        }

        if (AppLog.isNotEmpty(backgroundText)) {
            backgroundTextPaint.getTextBounds(backgroundText, 0, backgroundText.length(), textBounds);
            textHeight = Math.max(textHeight, textBounds.height() * 3);
            textWidth = Math.max(textBounds.width() + textBounds.height() * 2, textWidth);
        }

        // Adds the thumb's width, which equals the height because thumbSize is set to the view
        // height.
        textWidth += textHeight;

        textWidth = Math.max(textWidth, getSuggestedMinimumWidth());
        textHeight = Math.max(textHeight, getSuggestedMinimumHeight());

        // The width cap applies after resolveSize, so it also limits exact or parent-imposed
        // widths.
        int size = Math.min(resolveSize(textWidth, widthMeasureSpec), (int) maxWidth);

        setMeasuredDimension(size, resolveSize(textHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pinned states place the thumb centre half a thumb in from the start or end edge; start
        // is the right edge in RTL.
        if (state == State.INITIAL) {
            thumbX = isRtl() ? getWidth() - thumbSize / 2 : thumbSize / 2;
        } else if (state == State.SUBMIT) {
            thumbX = isRtl() ? thumbSize / 2 : getWidth() - thumbSize / 2;
        }

        // In accessibility mode the thumb background fills the whole content area as a button,
        // with the label centred on it, and nothing else is drawn.
        if (accessibilityMode) {
            thumbBackground.setBounds(bounds);
            if (!thumbBackground.isStateful()) {
                thumbBackground.setAlpha(getEnabledAlpha());
            }
            thumbBackground.draw(canvas);

            // Subtracting half of descent plus ascent from the centre line centres the glyphs
            // vertically on the baseline.
            float y = bounds.centerY() - (backgroundTextPaint.descent() + backgroundTextPaint.ascent()) / 2;
            canvas.drawText(accessibilityText, bounds.centerX(), y, thumbTextPaint);
            return;
        }

        sliderBackground.setBounds(bounds);
        if (!sliderBackground.isStateful()) {
            sliderBackground.setAlpha(getEnabledAlpha());
        }
        sliderBackground.draw(canvas);

        backgroundTextPaint.setAlpha(getEnabledAlpha());
        // The track label is shrunk to fit the width minus the thumb and shifted half a thumb
        // toward the far end, so it is centred in the space ahead of the thumb.
        ViewUtils.fitPaintTextSize(backgroundTextPaint, backgroundText, bounds.width() - thumbSize, 1);
        canvas.drawText(backgroundText, isRtl() ? bounds.centerX() - (thumbSize / 2) : bounds.centerX() + (thumbSize / 2),
                bounds.centerY() - (backgroundTextPaint.descent() + backgroundTextPaint.ascent()) / 2, backgroundTextPaint);


        canvas.save();
        // Clips to the stretch between the start edge and the thumb centre, so the progress
        // background and text appear only behind the travelled part. For example, with LTR and
        // thumbX of 150 the clip runs from bounds.left to 150.
        canvas.clipRect(isRtl() ? thumbX : bounds.left, bounds.top, isRtl() ? bounds.right : thumbX, bounds.bottom);

        progressBackground.setBounds(bounds);
        if (!progressBackground.isStateful()) {
            progressBackground.setAlpha(getEnabledAlpha());
        }
        progressBackground.draw(canvas);

        progressTextPaint.setAlpha(getEnabledAlpha());
        ViewUtils.fitPaintTextSize(progressTextPaint, progressText, bounds.width() - thumbSize, 1);
        canvas.drawText(progressText, isRtl() ? bounds.centerX() + (thumbSize / 2) : bounds.centerX() - (thumbSize / 2),
                bounds.centerY() - (progressTextPaint.descent() + progressTextPaint.ascent()) / 2, progressTextPaint);

        // Restores the unclipped canvas before the shadow and thumb are drawn over the full width.
        canvas.restore();

        //drawing shadow of the thumb
        shadowPaint.setAlpha(getEnabledAlpha());
        // The shadow behind the thumb is drawn only once the thumb has moved more than gap from
        // the start.
        if (thumbX > thumbSize / 2 + gap) {
            canvas.drawBitmap(shadowBitmap, thumbX - gap - thumbSize / 2, bounds.top, shadowPaint);
        }
        // The shadow ahead of the thumb is drawn only while the thumb is more than gap from the
        // far end.
        if (thumbX < bounds.right - thumbSize / 2 - gap) {
            canvas.drawBitmap(shadowBitmap, thumbX + gap - thumbSize / 2, bounds.top, shadowPaint);
        }

        //drawing thumb's body
        thumbBackground.setBounds(thumbX - thumbSize / 2, bounds.top, thumbX + thumbSize / 2, bounds.bottom);
        if (!thumbBackground.isStateful()) {
            thumbBackground.setAlpha(getEnabledAlpha());
        }
        thumbBackground.draw(canvas);

        //drawing image (in the center of the thumb)
        thumbImage.setBounds(thumbX - thumbSize / 4, bounds.centerY() + thumbSize / 8, thumbX + thumbSize / 4, bounds.centerY() - thumbSize / 8);
        // Stateful drawables keep their own look, and only plain drawables are dimmed with the
        // enabled alpha.
        if (!thumbImage.isStateful()) {
            thumbImage.setAlpha(getEnabledAlpha());
        }
        thumbImage.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Bounds exclude padding, so the track and thumb are drawn inside it.
        bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());

        // Rounding with the full height gives a corner radius of half the height, which makes
        // pill-shaped ends.
        sliderBackground = roundDrawable(sliderBackground, h);
        progressBackground = roundDrawable(progressBackground, h);
        thumbBackground = roundDrawable(thumbBackground, h);

        //drawing shadow of the thumb which is placed just under its background
        thumbSize = h;
        // A size change pins the thumb back to the start, since the previous thumbX may not fit
        // the new width.
        state = State.INITIAL;
        // A zero height skips the shadow, because a bitmap cannot be created with zero size.
        if (h > 0) {
            int radius = h / 2;
            RadialGradient gradient = new RadialGradient(radius, radius, radius, new int[]{ResourceStrings.getColor(R.color.BLACK), ResourceStrings.getColor(android.R.color.transparent)}, null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(gradient);
            shadowBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(shadowBitmap);
            // The circle's radius is the full height, so it covers the whole bitmap, and the
            // gradient runs from black at the centre to transparent at half the height.
            canvas.drawCircle(radius, radius, h, shadowPaint);
        }
    }

    /**
     * A GradientDrawable is changed in place; a ColorDrawable is replaced by a two-stop
     * GradientDrawable of the same colour. Other drawables, and any size of zero or less, leave
     * the drawable unchanged. For example, a size of 48 gives a corner radius of 24.
     */
    private Drawable roundDrawable(Drawable drawable, int size) {
        if (size > 0) {
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setCornerRadius(size / 2);
            } else if (drawable instanceof ColorDrawable) {
                int color = ((ColorDrawable) drawable).getColor();
                drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{color, color});
                ((GradientDrawable) drawable).setCornerRadius(size / 2);
            }
        }
        return drawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider ignores dragging and hands the event to default View handling.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        // Every enabled touch switches to MOVING, so onDraw stops pinning the thumb. Only reset,
        // submit or a size change pins it again.
        state = State.MOVING;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (accessibilityMode) {
                    thumbBackground.setColorFilter(pressedColorFilter);
                    invalidate();
                } else {
                    // A drag starts only when the press lands within the thumb's horizontal
                    // extent; presses elsewhere are consumed but do nothing.
                    if (x >= thumbX - thumbSize / 2 && x <= thumbX + thumbSize / 2) {
                        // Cancelling stops the animator from writing thumbX while the finger
                        // controls it.
                        if (animator != null) {
                            animator.cancel();
                        }
                        dragging = true;
                        touchStartX = x;
                    }
                }
                // Returning true on the press is what makes the view receive the following move
                // and up events.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float dx = x - touchStartX;
                    touchStartX = x;
                    float v = thumbX + dx;
                    // Clamps the thumb centre so the thumb stays fully inside the view width.
                    thumbX = (int) Math.min(Math.max(v, thumbSize / 2), getWidth() - thumbSize / 2);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (accessibilityMode) {
                    thumbBackground.setColorFilter(null);
                    invalidate();

                    Rect tsHitRect = new Rect();
                    // The hit rectangle is in parent coordinates, so the event position is shifted
                    // by the view's own x and y before testing.
                    getHitRect(tsHitRect);

                    // Only a real release, not a cancel, inside the view counts as an
                    // accessibility click.
                    if (submitListener != null && event.getAction() == MotionEvent.ACTION_UP && tsHitRect.contains(
                            (int) (event.getX() + getX())
                            , (int) (event.getY() + getY())
                    )) {
                        submitListener.onAccessibilityClick(this);
                    }
                    return super.onTouchEvent(event);
                } else {
                    if (dragging) {
                        dragging = false;
                        // LTR needs the thumb past 90% of the end position. For example, width 400
                        // with thumb 40 gives an end of 380 and a threshold of 342. RTL needs
                        // thumbX below 18 + 40 = 58 for the same sizes.
                        if (isRtl() ? thumbX < thumbSize / 2 * 0.9 + getWidth() * 0.1 : thumbX > (getWidth() - thumbSize / 2) * 0.9) {
                            // Duration in milliseconds is half the remaining distance in pixels;
                            // for example, from 350 to 380 takes 15 ms.
                            animator = animateThumb(thumbX, isRtl() ? thumbSize / 2 : getWidth() - thumbSize / 2, isRtl() ? (thumbX - thumbSize / 2) / 2 : (getWidth() - thumbSize / 2 - thumbX) / 2);
                            animator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // onAnimationEnd also fires after a cancel, so onSubmit is
                                    // called only if the thumb really ended within 10 pixels of
                                    // the end.
                                    if (isRtl() ? thumbX < thumbSize / 2 + 10 : thumbX > getWidth() - thumbSize / 2 - 10) {
                                        if (submitListener != null) {
                                            submitListener.onSubmit(TwsSlider.this);
                                        }
                                    }
                                }
                            });
                            animator.start();
                        } else {
                            // Below the threshold, the thumb returns to the start, again taking
                            // half the distance in milliseconds.
                            animator = animateThumb(thumbX, isRtl() ? getWidth() - thumbSize / 2 : thumbSize / 2, isRtl() ? (getWidth() - thumbSize / 2 - thumbX) / 2 : (thumbX - thumbSize / 2) / 2);
                            animator.start();
                        }
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Each frame writes the animated value into thumbX and redraws. State stays MOVING, so onDraw
     * does not override the value. The caller starts the animator.
     */
    private ValueAnimator animateThumb(int from, int to, long duration) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                thumbX = value;
                invalidate();
            }
        });
        return animator;
    }

    public void setOnSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    /**
     * Pins the thumb to the start on the next draw, without animating.
     */
    public void reset() {
        state = State.INITIAL;
        invalidate();
    }

    /**
     * Pins the thumb to the end on the next draw, without animating and without calling the
     * listener.
     */
    public void submit() {
        state = State.SUBMIT;
        invalidate();
    }


    /**
     * Arrow pointing toward the far end: a shaft of three short dashes and one longer stroke, with
     * a chevron head starting three quarters of the way across. All of it is mirrored for RTL.
     */
    private class ArrowDrawable extends BaseArrowDrawable {
        ArrowDrawable(int color) {
            super(color);
        }

        @Override
        protected void buildPath(int left, int top, int right, int bottom, Path path) {
            float halfHeight = (bottom - top) / 2;
            int width = right - left;
            // Integer division runs before the float conversion. For example, a width of 24 gives
            // a step of 2, so the dashes cover 2 to 4, 6 to 8 and 10 to 12 from the start edge.
            float step = width / 12;

            if (isRtl()) {
                path.moveTo(right - step, top + halfHeight);
                path.lineTo(right - 2f * step, top + halfHeight);

                path.moveTo(right - 3f * step, top + halfHeight);
                path.lineTo(right - 4f * step, top + halfHeight);

                path.moveTo(right - 5f * step, top + halfHeight);
                path.lineTo(right - 6f * step, top + halfHeight);

                path.moveTo(right - 7f * step, top + halfHeight);
                path.lineTo(left + 2, top + halfHeight);

                // The chevron arms meet at the start edge from points three quarters of the width
                // back.
                path.moveTo(right - width / 4 * 3, top);
                path.lineTo(left, top + halfHeight);
                path.lineTo(right - width / 4 * 3, bottom);
            } else {
                path.moveTo(left + step, top + halfHeight);
                path.lineTo(left + 2f * step, top + halfHeight);

                path.moveTo(left + 3f * step, top + halfHeight);
                path.lineTo(left + 4f * step, top + halfHeight);

                path.moveTo(left + 5f * step, top + halfHeight);
                path.lineTo(left + 6f * step, top + halfHeight);

                path.moveTo(left + 7f * step, top + halfHeight);
                path.lineTo(right - 2, top + halfHeight);

                path.moveTo(left + width / 4 * 3, top);
                path.lineTo(right, top + halfHeight);
                path.lineTo(left + width / 4 * 3, bottom);
            }
        }
    }


    /**
     * Cross of two diagonals inside a square centred in the bounds, with sides equal to the
     * smaller bounds dimension.
     */
    private class CrossDrawable extends BaseArrowDrawable {
        CrossDrawable(int color) {
            super(color);
        }

        @Override
        protected void buildPath(int left, int top, int right, int bottom, Path path) {
            int height = bottom - top;
            int width = right - left;
            int centerX = left + width / 2;
            int centerY = top + height / 2;
            int size = Math.min(height, width) / 2;

            Rect rect = new Rect(centerX - size, centerY - size, centerX + size, centerY + size);
            path.moveTo(rect.left, rect.top);
            path.lineTo(rect.right, rect.bottom);
            path.moveTo(rect.right, rect.top);
            path.lineTo(rect.left, rect.bottom);
        }
    }


    /**
     * Stroke-only drawable whose path is rebuilt whenever its bounds change, so setBounds must
     * come before draw. Alpha and colour filters are ignored, so the image keeps its full colour
     * when the view is disabled.
     */
    private abstract class BaseArrowDrawable extends Drawable {
        private int color;
        private Path path;
        protected Paint paint;

        BaseArrowDrawable(int color) {
            this.color = color;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ResourceStrings.getDimensionPixelSize(R.dimen.tws_slider_arrow_thickness));
            paint.setAntiAlias(true);
            paint.setColor(color);
        }

        protected abstract void buildPath(int left, int top, int right, int bottom, Path path);

        @Override
        public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }


        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            if (path != null) {
                // The existing path is reused after being cleared, rather than a new one being
                // created on each bounds change.
                path.rewind();
            } else {
                path = new Path();
            }
            buildPath(left, top, right, bottom, path);
        }
    }

    /**
     * Pushes the view's current drawable state to each stateful drawable and redraws only if at
     * least one reports a change.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        final int[] myDrawableState = getDrawableState();

        boolean invalidate = false;
        Drawable d = sliderBackground;
        if (d != null && d.isStateful()) {
            invalidate |= d.setState(myDrawableState);
        }

        d = progressBackground;
        if (d != null && d.isStateful()) {
            invalidate |= d.setState(myDrawableState);
        }

        d = thumbBackground;
        if (d != null && d.isStateful()) {
            invalidate |= d.setState(myDrawableState);
        }

        d = thumbImage;
        if (d != null && d.isStateful()) {
            invalidate |= d.setState(myDrawableState);
        }

        if (invalidate) {
            invalidate();
        }
    }


    /**
     * Full opacity when enabled and a fixed low alpha when disabled, applied to backgrounds and
     * text.
     */
    private int getEnabledAlpha() {
        return isEnabled() ? 255 : 70;
    }

    private boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }
}
