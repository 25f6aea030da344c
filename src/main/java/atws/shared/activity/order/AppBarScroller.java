/*
 * Brings a given view on screen beneath an app bar by collapsing the bar first, then scrolling.
 */
package atws.shared.activity.order;

import android.graphics.Rect;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarScroller {

    private final AppBarLayout appBar;
    private final View anchorView;

    public AppBarScroller(AppBarLayout appBar, View anchorView) {
        this.appBar = appBar;
        this.anchorView = anchorView;
    }

    public boolean scrollToView(View v) {
        Rect rectangle = new Rect();
        v.getDrawingRect(rectangle);
        // Extending the rectangle downward by the anchor's height makes the scroll also bring that
        // much space below the view on screen.
        rectangle.bottom += anchorView.getHeight();
        appBar.setExpanded(false);
        return v.requestRectangleOnScreen(rectangle, false);
    }

}
