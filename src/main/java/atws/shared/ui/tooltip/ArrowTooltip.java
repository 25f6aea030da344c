/*
 * Builds a tooltip bubble with a title, a message, an optional icon, a highlight drawable picked
 * by shape and an arrow pointing at the target view. The base constructor calls the
 * createContentView and createArrowLayout overrides, and show later calls getHighlightRect.
 * Elevation is added to both the bubble and the arrow layout. The arrow is an ArrowDrawable
 * inserted into the base highlight layout on the side facing the bubble. For circular shapes the
 * highlight area is squared, and it is stretched by the arrow height so the tip view has room for
 * the arrow.
 */
package atws.shared.ui.tooltip;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.AppResources.ColorIds;
import atws.shared.AppResources.DimenIds;
import atws.shared.AppResources.DrawableIds;
import atws.shared.AppResources.IdRes;
import atws.shared.AppResources.LayoutIds;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.ArrowDrawable;

public class ArrowTooltip extends BaseTooltip {
    private final HighlightShape shape;
    /**
     * Read once when the class loads. It sets the arrow's square size and also the distance
     * getHighlightRect adds to the highlight area, so the arrow fits inside the tip view that the
     * base class sizes to that area.
     */
    private static final int arrowHeight = ResourceStrings.getDimensionPixelSize(DimenIds.tooltip_arrow_height);

    /**
     * Delegates to the default text_tooltip layout and then reveals its title icon. That layout
     * must contain text_tooltip_title_icon, because the lookup result is not null-checked.
     */
    public ArrowTooltip(Context context, int imageResId, String title, String message, int arrowGravity, HighlightShape shape, TooltipType type, boolean showArrow) {
        this(context, title, message, arrowGravity, shape, type, showArrow);
        ImageView textIcon = (ImageView) getContentView().findViewById(IdRes.text_tooltip_title_icon);
        textIcon.setImageResource(imageResId);
        textIcon.setVisibility(View.VISIBLE);
    }

    public ArrowTooltip(Context context, String title, String message, int arrowGravity, HighlightShape shape, TooltipType type, boolean showArrow){
        this(context, title, message, arrowGravity, shape, type, LayoutIds.text_tooltip, ResourceStrings.getColor(ColorIds.accent_color_light), showArrow);
    }

    public ArrowTooltip(Context context, String title, String message, int arrowGravity, HighlightShape shape, TooltipType type, int layoutId, int arrowBgColor, boolean showArrow) {
        // A NONE shape passes no drawable, so the base highlight image stays empty. CIRCULAR picks
        // the circle drawable and any other shape the rectangle. fullWidth is always false here,
        // and showArrow is passed as the base closeOnTouchOutside flag.
        super(context, layoutId,
                shape == HighlightShape.NONE ? null : ResourceStrings.getDrawable(shape == HighlightShape.CIRCULAR ? DrawableIds.highlight_circle : DrawableIds.highlight_rectangle),
                arrowBgColor, arrowGravity, false, type, showArrow);
        // Set only after super returns, so the overrides the base constructor calls see a null
        // shape and must not depend on it. getHighlightRect reads it safely because only show
        // calls it.
        this.shape = shape;
        // Title, message and close button are all optional, so layouts without them, such as the
        // help layout, just skip those steps.
        TextView titleTextView = (TextView) getContentView().findViewById(IdRes.title);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
        TextView messageTextView = (TextView) getContentView().findViewById(IdRes.message);
        if (messageTextView != null) {
            messageTextView.setText(message);
        }

        View closeButton = getContentView().findViewById(IdRes.close_button);
        if (closeButton != null) {
            // The close button goes through close(), which also records the tooltip type as
            // dismissed.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
    }

    @Override
    protected Rect getHighlightRect(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // The longer side is trimmed equally at both ends to make a centered square. For example,
        // a 100x60 rect gives offset 20, so left+20 and right-20 leave 60x60.
        if (shape == HighlightShape.CIRCULAR) {
            if (rect.height() > rect.width()) {
                int offset = (rect.height() - rect.width()) / 2;
                rect.top += offset;
                rect.bottom -= offset;
            } else if (rect.width() > rect.height()) {
                int offset = (rect.width() - rect.height()) / 2;
                rect.left += offset;
                rect.right -= offset;
            }
        }

        // Uses the current gravity, which show may already have flipped before it calls this
        // again. TOP places the bubble below the target, so the bottom grows by arrowHeight
        // (bottom 200 becomes 212 with a 12px arrow). BOTTOM places it above, so the top grows
        // upward.
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                rect.bottom += arrowHeight;
                break;
            case Gravity.BOTTOM:
                rect.top -= arrowHeight;
                break;
        }

        return rect;
    }

    @Override
    protected View createContentView(Context context, int layoutId) {
        View result = super.createContentView(context, layoutId);
        result.setElevation(ResourceStrings.getDimensionPixelSize(DimenIds.card_item_elevation));
        return result;
    }

    @Override
    protected View createArrowLayout(Context context, Drawable arrow, int arrowColor, int gravity) {
        ArrowDrawable arrowDrawable = new ArrowDrawable(arrowColor);
        LinearLayout layout = (LinearLayout) super.createArrowLayout(context, arrow, arrowColor, gravity);
        int arrowPosition;
        // Only TOP puts the arrow at index 1, after the highlight child, pointing north toward the
        // target above it. Every other vertical gravity, including center, puts it at index 0
        // pointing south.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                arrowPosition = 1;
                break;
            default:
                arrowPosition = 0;
                break;
        }
        ImageView arrowView = new ImageView(context);
        arrowDrawable.setDirection(arrowPosition == 1 ? ArrowDrawable.Direction.NORTH : ArrowDrawable.Direction.SOUTH);
        arrowView.setImageDrawable(arrowDrawable);
        arrowView.setLayoutParams(new LinearLayout.LayoutParams(arrowHeight, arrowHeight));
        layout.addView(arrowView, arrowPosition);
        layout.setElevation(ResourceStrings.getDimensionPixelSize(DimenIds.card_item_elevation));
        return layout;
    }

    public enum HighlightShape {
        CIRCULAR, RECTANGULAR, NONE
    }
}
