package atws.shared.ui.table;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.widget.TextView;

import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.util.ViewUtils;

/**
 * The tick of an order's price cells: the text is coloured by the direction of the last price move
 * (up green, down red, none as the theme's text) and moved in from the cell's end while it shows a tick.
 */
public final class TickDecorations {
    private TickDecorations() {
    }

    public static void decorate(LiveOrderRow row, TextView textView, String text) {
        textView.setText(text != null ? text : "");
        int tick = row.getOrder() != null ? row.getOrder().getTickValue() : 0;
        if (tick != 0) {
            textView.setTextColor(ViewUtils.getColor(textView.getContext(), tick > 0 ? atws.shared.R.color.tick_up : atws.shared.R.color.tick_down));
        } else {
            TypedArray themeColors = textView.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            ColorStateList themeTextColor = themeColors.getColorStateList(0);
            themeColors.recycle();
            if (themeTextColor != null) {
                textView.setTextColor(themeTextColor);
            }
        }
    }

    public static void applyOffset(TextView textView, int tickValue, int offset) {
        textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), tickValue != 0 ? offset : 0, textView.getPaddingBottom());
    }
}
