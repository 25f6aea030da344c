/*
 * An image view showing the bell drawable, whose tint is set by applying a color filter over it.
 */
package atws.shared.fyi;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import atws.shared.R;

/**
 * The toolbar's notifications button: a bell, tinted like the toolbar's other buttons.
 */
public class NotificationButton extends AppCompatImageView {

    public NotificationButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.fyi_notification);
    }

    public void setTintColor(int color) {
        setColorFilter(color);
    }

    /**
     * This boxed overload lets null remove the tint and restore the drawable's own colors; the int
     * overload always tints.
     */
    public void setTintColor(Integer color) {
        if (color != null) {
            setColorFilter(color);
        } else {
            clearColorFilter();
        }
    }
}
