/*
 * Shows a tooltip as a full-size FrameLayout overlay added to a parent ViewGroup. The overlay
 * holds a content view placed relative to the target view's visible rect and a tip view (highlight
 * plus arrow) sized exactly to that rect. The constructor builds the views through overridable
 * hooks. show measures the content, flips the vertical side if it does not fit, computes margins
 * and attaches the overlay. close and cancel detach it and move state from NEW/SHOWING to SHOWED
 * or CANCELLED. Static helpers defer show until the target is laid out and the parent is still
 * attached.
 */
package atws.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import utils.AppLog;
import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.util.ViewUtils;

public class BaseTooltip {
    private final Drawable arrow;
    private final int arrowColor;
    /**
     * Not final because show may flip the vertical side; tipView is rebuilt at the same time to
     * match.
     */
    private int gravity;
    private View tipView;
    private final FrameLayout container;
    private final View contentView;
    private final boolean fullWidth;
    private final TooltipType type;

    protected View getContentView() {
        return contentView;
    }

    protected int getGravity() {
        return gravity;
    }

    private TooltipState state;

    /**
     * direction holds Gravity flags. closeOnTouchOutside is the value the overlay's touch listener
     * returns.
     */
    public BaseTooltip(Context context, int contentLayoutId, Drawable arrow, int arrowColor, int direction, boolean fullWidth, TooltipType type, boolean closeOnTouchOutside) {
        this.arrow = arrow;
        this.arrowColor = arrowColor;
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        container = new FrameLayout(context);
        container.setLayoutParams(params);
        container.setOnTouchListener((view,event)->handleTouch(closeOnTouchOutside, view, event));
        // The hooks run before fullWidth, gravity and type are assigned, so overrides must use
        // their parameters rather than getGravity.
        contentView = createContentView(context, contentLayoutId);
        tipView = createArrowLayout(context, arrow, arrowColor, direction);
        this.fullWidth = fullWidth;
        this.gravity = direction;
        this.type = type;
        state = TooltipState.NEW;
    }

    /**
     * Any ACTION_DOWN anywhere on the overlay closes it, whatever the flag. Returning true marks
     * the touch as consumed by this listener; false leaves it unconsumed.
     */
    private boolean handleTouch(boolean closeOnTouchOutside, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {//close on any touch
            close();
        }
        return closeOnTouchOutside;
    }

    protected View createContentView(Context context, int contentLayoutId) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the XML root's layout params are dropped; show supplies
        // params when adding the view.
        return inflater.inflate(contentLayoutId, null);
    }

    /**
     * Returns the target's visible rect in global coordinates. show subtracts the parent's global
     * rect to turn it into margins.
     */
    protected Rect getHighlightRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    protected View createArrowLayout(Context context, Drawable arrow, int arrowColor, int gravity) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(LayoutIds.tooltip_highlight, null);
        ImageView imageView = (ImageView) view.findViewById(IdRes.highlight);
        // With no drawable the highlight image is left empty, as for HighlightShape.NONE.
        if (arrow != null) {
            imageView.setImageDrawable(arrow);
        }
        return view;
    }

    public final void show(ViewGroup parent, final View view) {
        // SHOWED is not blocked, so a closed tooltip can be shown again; only a cancelled or
        // currently visible one is refused.
        if (state == TooltipState.CANCELLED || state == TooltipState.SHOWING) {
            AppLog.e("ignored Tooltip.show(...) - state.ordinal() = " + state.ordinal());
            return;
        }

        // Clears the content and tip views left from an earlier showing before they are added
        // again.
        container.removeAllViews();

        Rect highlightRect = getHighlightRect(view);

        Rect parentRect = new Rect();
        parent.getGlobalVisibleRect(parentRect);
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        // Width is capped at the parent width and height is unspecified (spec 0), giving the
        // natural height that is used only for the fit checks below.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST);
        contentView.measure(widthMeasureSpec, 0);
        int contentHeight = contentView.getMeasuredHeight();

        // Full width fills the parent with no margins or gravity. Otherwise the width is two
        // thirds of the parent, e.g. 900 gives 600, and the height wraps the content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : parentWidth * 2 / 3,
                fullWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT
        );
        if (!fullWidth) {
            // Resolving absolute gravity turns START/END into LEFT/RIGHT for the parent's layout
            // direction.
            int horizontalGravity = Gravity.getAbsoluteGravity(gravity, parent.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int verticalGravity = Gravity.getAbsoluteGravity(gravity, parent.getLayoutDirection()) & Gravity.VERTICAL_GRAVITY_MASK;
            // Flip the tooltip to the other side when it does not fit
            switch (verticalGravity) {
                case Gravity.TOP:
                    // TOP means the bubble sits below the target. If it would reach the parent
                    // bottom it moves above. Example: parent top 100, rect bottom 700, content
                    // 400, height 1000 gives 700-100+400=1000 >= 1000, so it flips. gravity is
                    // updated before getHighlightRect runs again so subclasses stretch the rect on
                    // the new side.
                    if (highlightRect.bottom - parentRect.top + contentHeight >= parentHeight) {
                        verticalGravity = Gravity.BOTTOM;
                        gravity = verticalGravity | horizontalGravity;
                        highlightRect = getHighlightRect(view);
                        tipView = createArrowLayout(container.getContext(), arrow, arrowColor, gravity);
                    }
                    break;
                case Gravity.BOTTOM:
                    // BOTTOM means the bubble sits above the target. Example: rect top 300, parent
                    // top 100, content 250 gives -50 <= 0, so it flips below.
                    if (highlightRect.top - parentRect.top - contentHeight <= 0) {
                        verticalGravity = Gravity.TOP;
                        gravity = verticalGravity | horizontalGravity;
                        highlightRect = getHighlightRect(view);
                        tipView = createArrowLayout(container.getContext(), arrow, arrowColor, gravity);
                    }
                    break;
            }

            switch (verticalGravity) {
                case Gravity.TOP:
                    // The top margin is the distance from the parent's top to the target's bottom.
                    params.topMargin = highlightRect.bottom - parentRect.top;
                    break;
                case Gravity.BOTTOM:
                    // Anchored at the parent bottom, the margin lifts the bubble to end at the
                    // target's top. Example: height 1000, parent top 100, rect top 500 gives 600.
                    params.bottomMargin = parentHeight - (highlightRect.top - parentRect.top);
                    break;
            }

            switch (horizontalGravity) {
                case Gravity.LEFT:
                    // Left edges of bubble and target are aligned.
                    params.leftMargin = highlightRect.left - parentRect.left;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    // The bubble is centered in the parent, and one negative margin shifts it by
                    // the gap between the target and parent centers. Its width is capped at twice
                    // the distance from the target center to the nearer parent edge. Example:
                    // parent width 1000, diff -200 gives leftMargin -200 and maxWidth 600.
                    int diff = highlightRect.centerX() - parentRect.centerX();
                    if (diff < 0) {
                        params.leftMargin = diff;
                        int maxWidth = (parentRect.width() / 2 + diff) * 2;
                        if (params.width > maxWidth) {
                            params.width = maxWidth;
                        }
                    } else if (diff > 0) {
                        params.rightMargin = diff * -1;
                        int maxWidth = (parentRect.width() / 2 - diff) * 2;
                        if (params.width > maxWidth) {
                            params.width = maxWidth;
                        }
                    }
                    break;
                case Gravity.RIGHT:
                    // Right edges of bubble and target are aligned.
                    params.rightMargin = parentRect.right - highlightRect.right;
                    break;
            }

            // Keeps width plus margins within the parent. Example: width 600, leftMargin 400,
            // parent 900 gives maxWidth 500, so the width shrinks to 500.
            int maxWidth = parentWidth - params.leftMargin - params.rightMargin;
            if (maxWidth < params.width) {
                params.width = maxWidth;
            }

            // Uses the possibly flipped gravity so the parent FrameLayout anchors the bubble on
            // the chosen side.
            params.gravity = gravity;
        }
        container.addView(contentView, params);

        // The tip view exactly covers the highlight rect, including any arrow room a subclass
        // added.
        ViewGroup.LayoutParams arrowParams = new FrameLayout.LayoutParams(
                highlightRect.width(),
                highlightRect.height());
        
        // Under RTL the default start gravity measures from the right edge, so the offset goes
        // into the right margin.
        if( ViewUtils.isRtl() ) {
            ((FrameLayout.LayoutParams) arrowParams).rightMargin = parentRect.right - highlightRect.right;
        }else{
            ((FrameLayout.LayoutParams) arrowParams).leftMargin = highlightRect.left - parentRect.left;
        }
        
        ((FrameLayout.LayoutParams) arrowParams).topMargin = highlightRect.top - parentRect.top;
        container.addView(tipView, arrowParams);
        // Added as the parent's last child.
        parent.addView(container);
        state = TooltipState.SHOWING;
        
    }

    /**
     * Does nothing if the overlay is not attached. Otherwise it detaches it, records the type as
     * dismissed so the factory will not recreate it, and allows a later show.
     */
    public final void close() {
        ViewParent parent = container.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(container);
            type.markDismissed();
            state = TooltipState.SHOWED;
        }
    }

    /**
     * Always ends in CANCELLED, which blocks any later show, but does not record the type as
     * dismissed.
     */
    public final void cancel() {
        ViewParent parent = container.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(container);
        }
        state = TooltipState.CANCELLED;
    }

    /**
     * With a positive delay the Handler binds to the calling thread's looper, so this must be
     * called on a looper thread. The delayed path rechecks attachment, while an immediate show
     * does not.
     */
    public static void showDelayed(ViewGroup parent, final View view, final BaseTooltip tooltip, long delay) {
        if (delay > 0) {
            Handler handler = new Handler();
            handler.postDelayed(() -> showIfAttached(parent, tooltip, view), delay);
        } else {
            tooltip.show(parent, view);
        }
    }

    /**
     * Accepts the null tooltip the factory returns for dismissed or unavailable types.
     */
    public static void showWhenLaidOut(final ViewGroup mainView, final BaseTooltip tooltip, final View view, final long delay) {
        if (tooltip == null || view == null) {
            return;
        }
        if (view.isLaidOut()) {
            showDelayed(mainView, view, tooltip, delay);
        } else {
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldR, final int oldB) {
                    // wait at least 500 ms after the first layout
                    long newDelay = Math.max(500, delay);
                    showDelayed(mainView, view, tooltip, newDelay);
                    view.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Silently skips showing if the parent left the window during the delay.
     */
    private static void showIfAttached(ViewGroup mainView, final BaseTooltip tooltip, View view) {
        if (mainView.isAttachedToWindow()) {
            tooltip.show(mainView, view);
        }
    }

    public enum TooltipState {
        NEW,
        SHOWING,
        SHOWED,
        CANCELLED
    }
}
