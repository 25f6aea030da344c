package atws.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout page of a swiper; the page's data is its tag.
 */
public class SyncEventRelativeLayout extends RelativeLayout {
    public SyncEventRelativeLayout(Context context) {
        super(context);
    }

    public SyncEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
