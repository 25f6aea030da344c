package atws.shared.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

import atws.shared.R;

import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range. The
 * range value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 *
 * @param <T> The Number type of the range values. One of Long, Double, Integer, Float, Short, Byte or
 *            BigDecimal.
 */
@Deprecated
public class RangeSeekBar<T extends Number> extends AppCompatImageView {
    /**
     * Used when saving the state of the seek bar.
     */
    final private static String SUPER_KEY = "SUPER";
    /**
     * Used when saving the state of the seek bar.
     */
    final private static String MIN_KEY = "MIN";
    /**
     * Used when saving the state of the seek bar.
     */
    final private static String MAX_KEY = "MAX";
    final private static int BOTTOM_SHADOW_GAP = 4;
    public static final int INVALID_POINTER_ID = 255;
    /**
     * Uses the same bit layout as MotionEvent's pointer index within the action value.
     */
    public static final int ACTION_POINTER_INDEX_MASK = 0x0000ff00;
    public static final int ACTION_POINTER_INDEX_SHIFT = 8;

    final private static int THUMB_GRADIENT_START = Color.rgb(0xaa, 0xaa, 0xaa);
    final private static int THUMB_GRADIENT_END = Color.rgb(0xf7, 0xf7, 0xf7);
    final private static int SEEK_BG = Color.rgb(0xbf, 0xbf, 0xbf);
    final private static int SEEK_ACTIVE_BG = Color.rgb(0x33, 0xb5, 0xe6);
    final private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int m_scaledTouchSlop;
    private boolean m_isDragging;
    private T m_absoluteMinValue, m_absoluteMaxValue;
    private final int m_thumbWidth = getResources().getDimensionPixelSize(R.dimen.seek_thumb_width);
    /**
     * Thumb proportions scale from a thumb width of 95 units: box 58, arrow 37, height 78, track
     * line 19, side padding 41. Example: a 190 px thumb gives a 116 px box and a 74 px arrow.
     */
    private final float m_thumbBoxWidth = ((float) m_thumbWidth * 58.0f / 95.0f);
    private final float m_thumbArrowWidth = m_thumbWidth - m_thumbBoxWidth;
    private final float m_thumbHeight = ((float) m_thumbWidth * 78.0f / 95.0f);
    private final float m_lineHeight = ((float) m_thumbWidth * 19.0f / 95.0f);
    private final float m_lrPadding = ((float) m_thumbWidth * 41.0f / 95.0f);
    private final float m_thumbHalfHeight = 0.5f * m_thumbHeight;
    private final float m_thumbHalfWidth = 0.5f * m_thumbWidth;
    private double m_absoluteMinValuePrim, m_absoluteMaxValuePrim;
    private double m_normalizedMinValue = 0.0d;
    private double m_normalizedMaxValue = 1.0d;
    private Thumb m_pressedThumb = null;
    private boolean m_notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> m_listener;
    private float m_downMotionX;
    private int m_activePointerId = INVALID_POINTER_ID;
    private T m_step;
    private NumberType m_numberType;
    private float m_downScreenPointOffset;
    private boolean m_isInRtl;

    public boolean isInRtl() {
        return m_isInRtl;
    }

    /**
     * Initializes this seek bar.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, T step, Context context) {
        super(context);
        init(absoluteMinValue, absoluteMaxValue, step);
    }

    /**
     * Initializes this seek bar with the set attributes.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, T step, Context context, AttributeSet attrs) {
        super(context, attrs);
        init(absoluteMinValue, absoluteMaxValue, step);
    }

    private final void init(T absoluteMinValue, T absoluteMaxValue, T step) {
        // Layout direction is read only here and is not re-read if the direction changes later.
        m_isInRtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        setFocusable(true);
        setFocusableInTouchMode(true);
        m_scaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setMinMax(absoluteMinValue, absoluteMaxValue, step);
    }

    public void setMinMax(T absoluteMinValue, T absoluteMaxValue, T step) {
        m_step = step;
        m_absoluteMinValue = absoluteMinValue;
        m_absoluteMaxValue = absoluteMaxValue;
        m_absoluteMinValuePrim = m_absoluteMinValue.doubleValue();
        m_absoluteMaxValuePrim = m_absoluteMaxValue.doubleValue();
        // The number type comes from the minimum only. Max and step are read through
        // doubleValue(), and every result is returned as the minimum's type. An unsupported Number
        // class throws IllegalArgumentException.
        m_numberType = NumberType.fromNumber(m_absoluteMinValue);
    }

    /**
     * Returns the currently selected minimum value.
     */
    public T getSelectedMinValue() {
        // In RTL the bar is mirrored, so the MAX thumb's position, read from the far end, gives
        // the selected minimum. Example: a normalized max of 0.8 gives a selected minimum at 0.2
        // of the range.
        return normalizedToValue(m_isInRtl ? 1.0 - m_normalizedMaxValue : m_normalizedMinValue);
    }

    /**
     * Returns the currently selected maximum value.
     */
    public T getSelectedMaxValue() {
        // This mirrors getSelectedMinValue: in RTL the MIN thumb, read from the far end, gives the
        // selected maximum.
        return normalizedToValue(m_isInRtl ? 1.0 - m_normalizedMinValue : m_normalizedMaxValue);
    }

    /**
     * Set to true to continually notify listeners of values while the user is dragging a thumb
     * within the widget. Default is false.
     */
    public void notifyWhileDragging(boolean flag) {
        m_notifyWhileDragging = flag;
    }

    /**
     * Registers given listener callback to notify about changed selected values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        m_listener = listener;
    }

    /**
     * Sets the minimum value selected.
     */
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when
        // normalizing.
        if (0 == (m_absoluteMaxValuePrim - m_absoluteMinValuePrim)) {
            // With a zero-width range the min thumb goes to the start; setSelectedMaxValue puts
            // max at the end.
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Sets the maximum value selected.
     */
    public void setSelectedMaxValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when
        // normalizing.
        if (0 == (m_absoluteMaxValuePrim - m_absoluteMinValuePrim)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // ACTION_MASK strips the pointer index bits, so multi-touch actions match their base
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Remember where the motion event started
                m_activePointerId = event.getPointerId(event
                        .getPointerCount() - 1);
                m_downMotionX = event.getX(event.findPointerIndex(m_activePointerId));
                m_pressedThumb = evalPressedThumb(m_downMotionX);

                // Only handle thumb presses.
                if (null == m_pressedThumb) {
                    // Cleared so an offset left over from an earlier drag cannot shift later
                    // tracking.
                    m_downScreenPointOffset = 0;
                    return super.onTouchEvent(event);
                }

                float thumbScreenPoint = getThumbScreenPoint(m_pressedThumb);
                // This is the gap between the finger and the thumb tip. trackTouchEvent subtracts
                // it, so the thumb keeps the point where it was grabbed instead of jumping its tip
                // under the finger.
                m_downScreenPointOffset = m_downMotionX - thumbScreenPoint;
                setPressed(true);
                invalidate();
                onStartTrackingTouch();
                trackTouchEvent(event);
                attemptClaimDrag();
                // Listeners are told on touch-down, before any movement.
                notifyListener();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (null != m_pressedThumb) {
                    if (m_isDragging) {
                        trackTouchEvent(event);
                    } else {
                        final float x = event.getX(event
                                .findPointerIndex(m_activePointerId));

                        // Check if dragged far enough
                        if (Math.abs(x - m_downMotionX) > m_scaledTouchSlop) {
                            setPressed(true);
                            invalidate();
                            onStartTrackingTouch();
                            trackTouchEvent(event);
                            attemptClaimDrag();
                        }
                    }

                    // Intermediate values are sent only when enabled. UP and CANCEL always notify.
                    if (m_notifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // A drag that already crossed the touch slop ends here with one final position
                // update.
                if (m_isDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop
                    // threshold should be interpreted as a tap-seek to that
                    // location.
                    onStartTrackingTouch();
                    // A tap that never crossed the slop makes the pressed thumb jump to the
                    // release point. If no thumb was pressed, trackTouchEvent moves nothing.
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }
                // Cleared so later MOVE events are ignored until a new DOWN picks a thumb.
                m_pressedThumb = null;
                invalidate();
                notifyListener();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The newest pointer, taken as the last index, takes over tracking.
                final int index = event.getPointerCount() - 1;
                m_downMotionX = event.getX(index);
                m_activePointerId = event.getPointerId(index);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (m_isDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                invalidate();
                notifyListener();
                break;
            default:
                break;
        }
        return true;
    }

    protected void notifyListener() {
        if (null != m_listener) {
            // The reported values are already mirrored for RTL and snapped to step.
            m_listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    private final void onSecondaryPointerUp(MotionEvent ev) {
        // The pointer index sits in bits 8-15 of the action. Example: action 0x0106 (POINTER_UP
        // for index 1) gives index 1.
        final int pointerIndex = (ev.getAction() & ACTION_POINTER_INDEX_MASK)
                >> ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == m_activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            m_downMotionX = ev.getX(newPointerIndex);
            m_activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    private final void trackTouchEvent(MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(m_activePointerId);
        // Turns the finger x back into the thumb tip x before normalizing.
        final float x = event.getX(pointerIndex) - m_downScreenPointOffset;
        final double screenToNormalized = screenToNormalized(x);

        if (Thumb.MIN.equals(m_pressedThumb)) {
            setNormalizedMinValue(screenToNormalized);
        } else if (Thumb.MAX.equals(m_pressedThumb)) {
            setNormalizedMaxValue(screenToNormalized);
        }
    }

    /**
     * Tries to claim the user's drag motion, and requests disallowing any ancestors from stealing events
     * in the drag.
     */
    private void attemptClaimDrag() {
        // A detached view has no parent, so there is nothing to claim.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void onStartTrackingTouch() {
        m_isDragging = true;
    }

    void onStopTrackingTouch() {
        m_isDragging = false;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the bar falls back to 100 px.
        int width = 100;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // Thumb height plus 8 px, and never taller than an AT_MOST or EXACTLY height allows.
        final int height = 8 + (int) m_thumbHeight;
        setMeasuredDimension(width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? height : Math.min(height, MeasureSpec.getSize(heightMeasureSpec)));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float h = getHeight();
        float top = (h - m_lineHeight) / 2.0f, bottom = (m_lineHeight + h) / 2.0f;
        float arcRadius = ((bottom - top) / 2.0f);
        RectF rect = new RectF(m_lrPadding, top, getWidth() - m_lrPadding, bottom);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(SEEK_BG);
        canvas.drawRoundRect(rect, arcRadius, arcRadius, m_paint);

        final float leftThumbScreenPoint = normalizedToScreen(m_normalizedMinValue);
        final float rightThumbScreenPoint = normalizedToScreen(m_normalizedMaxValue);

        // The active segment extends half the track height past each thumb point, so it runs under
        // the thumb tips.
        rect.left = leftThumbScreenPoint - arcRadius;
        rect.right = rightThumbScreenPoint + arcRadius;
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(SEEK_ACTIVE_BG);
        canvas.drawRect(rect, m_paint);

        drawThumb(leftThumbScreenPoint, Thumb.MIN, canvas, h / 2.0f);
        drawThumb(rightThumbScreenPoint, Thumb.MAX, canvas, h / 2.0f);
    }

    /**
     * Draws the "normal" resp. "pressed" thumb shape on specified x-coordinate.
     *
     * @param screenPoint The x-coordinate in screen space where to draw the thumb.
     * @param whichThumb  The thumb to be drawn.
     */
    private void drawThumb(float screenPoint, Thumb whichThumb, Canvas canvas, float center) {
        final boolean pressed = whichThumb.equals(m_pressedThumb);
        // MIN is drawn left of its point with its arrow tip pointing right at it, and MAX right of
        // its point pointing left. The two shapes therefore meet tip to tip and never overlap.
        final boolean right = whichThumb.equals(Thumb.MIN);

        float arrowEnd = (right ? (screenPoint - m_thumbArrowWidth) : (screenPoint + m_thumbArrowWidth));
        float endScreenPoint = right ? screenPoint - m_thumbWidth : screenPoint + m_thumbWidth;
        final float top = center - m_thumbHalfHeight;
        final float bottom = center + m_thumbHalfHeight;


        Path p = new Path();
        p.moveTo(screenPoint, center);
        p.lineTo(arrowEnd, top);
        p.lineTo(endScreenPoint, top);
        p.lineTo(endScreenPoint, bottom);
        p.lineTo(arrowEnd, bottom);
        p.close();

        m_paint.setStyle(Paint.Style.FILL);
        if (pressed) {
            LinearGradient linearGradient = new LinearGradient(0, top, 0, bottom, THUMB_GRADIENT_START, THUMB_GRADIENT_END, Shader.TileMode.MIRROR);
            m_paint.setShader(linearGradient);
        } else {
            m_paint.setColor(Color.WHITE);
        }
        canvas.drawPath(p, m_paint);
        // Cleared so the outline stroke and the next thumb are not painted with this gradient.
        m_paint.setShader(null);

        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setColor(Color.rgb(0x7c, 0x7c, 0x7c));
        canvas.drawPath(p, m_paint);
    }

    /**
     * Returns the screen x-coordinate of the pressed thumb offset to the screen x-coordinate
     * of the thumb region left for the left thumb resp. right for the right thumb. Returns -1 if
     * no thumb is pressed.
     */
    public float getSelectedThumbOffset() {
        if (m_pressedThumb != null) {
            float screenPoint = getThumbScreenPoint(m_pressedThumb);
            final boolean right = m_pressedThumb.equals(Thumb.MIN);
            // Distance from the arrow tip to the middle of the box part. Example: with a 95 px
            // thumb this is 37 + 29 = 66 px.
            final float boxCenterHalfShift = m_thumbArrowWidth + m_thumbBoxWidth / 2f;
            return screenPoint + (right ? -boxCenterHalfShift : boxCenterHalfShift);
        }
        return -1f;
    }

    public T getSelectedThumbValue() {
        if (Thumb.MIN.equals(m_pressedThumb)) {
            return getSelectedMinValue();
        }
        if (Thumb.MAX.equals(m_pressedThumb)) {
            return getSelectedMaxValue();
        }
        return null;
    }

    /**
     * Returns true iff MinSlider is active, false iff Max is active, null otherwise.
     */
    public Boolean getSelectedThumb() {
        if (Thumb.MIN.equals(m_pressedThumb)) {
            return true;
        }
        if (Thumb.MAX.equals(m_pressedThumb)) {
            return false;
        }
        return null;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER_KEY, super.onSaveInstanceState());
        bundle.putDouble(MIN_KEY, m_normalizedMinValue);
        bundle.putDouble(MAX_KEY, m_normalizedMaxValue);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // The parcel is assumed to be the Bundle built by onSaveInstanceState.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable(SUPER_KEY));
        // Restored values skip the clamping setters and are used exactly as onSaveInstanceState
        // stored them.
        m_normalizedMinValue = bundle.getDouble(MIN_KEY);
        m_normalizedMaxValue = bundle.getDouble(MAX_KEY);
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */
    private Thumb evalPressedThumb(float touchX) {
        Thumb result = null;
        if (isInThumbRange(touchX, Thumb.MIN)) {
            result = Thumb.MIN;
        } else if (isInThumbRange(touchX, Thumb.MAX)) {
            result = Thumb.MAX;
        } else {
            boolean isNearThumbMin = isNearThumbRange(touchX, Thumb.MIN);
            boolean isNearThumbMax = isNearThumbRange(touchX, Thumb.MAX);
            // the two thumbs might visually be on top of each other, we should give priority based on x coordinate
            if (isNearThumbMin && isNearThumbMax) {
                // Both thumbs are near the touch here. Because min never exceeds max, thumbs
                // stacked at the right end can only separate by moving MIN left, and at the left
                // end only by moving MAX right. The half of the view the touch lands in decides
                // which one is picked.
                result = touchX / getWidth() > 0.5f ? Thumb.MIN : Thumb.MAX;
            }// otherwise return Thumb.MIN or MAX depending on which thumb is near - or null.
            else {
                result = isNearThumbMin ? Thumb.MIN : isNearThumbMax ? Thumb.MAX : null;
            }
        }
        return result;
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as "within"
     * the normalized thumb x-coordinate.
     *
     * @param touchX The x-coordinate in screen space to check.
     * @return True if x-coordinate is in thumb range, false otherwise.
     */
    private boolean isInThumbRange(float touchX, Thumb whichThumb) {
        return isInThumbRange(touchX, whichThumb, false);
    }

    private boolean isNearThumbRange(float touchX, Thumb whichThumb) {
        return isInThumbRange(touchX, whichThumb, true);
    }

    private boolean isInThumbRange(float touchX, Thumb whichThumb, boolean isNearThumbRange) {
        // The hit center is the middle of the drawn thumb: half a thumb width left of MIN's point,
        // or right of MAX's. "In" means within half a thumb width of that center; "near" means
        // within a full thumb width.
        final float delta = touchX - (getThumbScreenPoint(whichThumb) + (whichThumb.equals(Thumb.MIN) ? -m_thumbHalfWidth : m_thumbHalfWidth));
        return Math.abs(delta) <= (isNearThumbRange ? m_thumbWidth : m_thumbHalfWidth);
    }

    protected float getThumbScreenPoint(Thumb whichThumb) {
        return normalizedToScreen(whichThumb.equals(Thumb.MIN) ? m_normalizedMinValue : m_normalizedMaxValue);
    }

    /**
     * Sets normalized min value to value so that 0 <= value <= normalized max value <= 1.
     * The View will get invalidated when calling this method.
     */
    public void setNormalizedMinValue(double value) {
        // Clamps to 0..1 and never above the current max, so the thumbs cannot cross.
        m_normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, m_normalizedMaxValue)));
        invalidate();
    }

    /**
     * Sets normalized max value to value so that 0 <= normalized min value <= value <= 1.
     * The View will get invalidated when calling this method.
     */
    public void setNormalizedMaxValue(double value) {
        // Clamps to 0..1 and never below the current min.
        m_normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, m_normalizedMinValue)));
        invalidate();
    }

    /**
     * Converts a normalized value to a Number object in the value space between absolute minimum
     * and maximum.
     */

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double v = m_absoluteMinValuePrim + normalized * (m_absoluteMaxValuePrim - m_absoluteMinValuePrim);
        double step = m_step.doubleValue();
        // Snaps to the nearest multiple of step counted from zero, not from the absolute minimum,
        // so step must be non-zero. Example: range 0..100, step 5, normalized 0.33 gives 33; 33/5
        // = 6.6 rounds to 7, so the result is 35.
        v = Math.round(v / step) * step;
        // Integral types truncate the double with a cast, so a fractional step on an Integer bar
        // loses its fraction.
        return (T) m_numberType.toNumber(v);
    }

    /**
     * Converts the given Number value to a normalized double.
     *
     * @param value The Number value to normalize.
     * @return The normalized double.
     */
    private double valueToNormalized(T value) {
        if (0 == m_absoluteMaxValuePrim - m_absoluteMinValuePrim) {
            return 0d;
        }
        return (value.doubleValue() - m_absoluteMinValuePrim) / (m_absoluteMaxValuePrim - m_absoluteMinValuePrim);
    }

    /**
     * Converts a normalized value into screen space.
     *
     * @param normalizedCoord The normalized value.
     * @return The converted value in screen space.
     */
    private float normalizedToScreen(double normalizedCoord) {
        // Leaves one thumb width at each edge. Example: width 500 and thumb 50 map 0 to x=50 and 1
        // to x=450.
        return (float) (m_thumbWidth + normalizedCoord * (getWidth() - 2 * m_thumbWidth));
    }

    /**
     * Converts screen space x-coordinates into normalized values.
     *
     * @param screenCoord The x-coordinate in screen space to convert.
     * @return The normalized value.
     */
    private double screenToNormalized(float screenCoord) {
        int width = getWidth();
        // A view no wider than two thumbs maps every x to 0.
        if (width <= 2 * m_thumbWidth) {
            return 0;
        }
        // Inverse of normalizedToScreen, clamped to 0..1. Example: width 500, thumb 50, x=250
        // gives 200/400 = 0.5.
        double result = (screenCoord - m_thumbWidth) / (width - 2 * m_thumbWidth);
        return Math.min(1d, Math.max(0d, result));
    }

    /**
     * Interface for implementing a callback to be invoked after values
     * have changed.
     *
     * @param <T> The Number type the RangeSeekBar has been declared with.
     */
    public interface OnRangeSeekBarChangeListener<T extends Number> {
        public void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);

    }

    /**
     * Thumb constants (min and max).
     */
    private enum Thumb {
        MIN, MAX
    }

    /**
     * Utility enumeration used to convert between Numbers and doubles.
     */
    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        public static <E extends Number> NumberType fromNumber(E value) {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }

            // Only the seven listed classes are supported; instanceof also accepts subclasses of
            // BigDecimal.
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return Long.valueOf((long) value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return Integer.valueOf((int) value);
                case FLOAT:
                    return Float.valueOf((float) value);
                case SHORT:
                    return Short.valueOf((short) value);
                case BYTE:
                    return Byte.valueOf((byte) value);
                case BIG_DECIMAL:
                    // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
                    // 0.1000000000000000055511151231257827....
                    return new BigDecimal(value);
            }
            // Reached only if a constant is added without a matching case above.
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }
}
