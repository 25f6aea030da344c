/*
 * On each global layout pass, turns the app bar child's scroll flag off when the scroll
 * container's content fits and back on when it overflows. Content height is the container's first
 * child plus the container's vertical padding.
 */
package atws.activity.orders;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import utils.AppLog;

import com.google.android.material.appbar.AppBarLayout;

public class ScrollFlagsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View appBarChild;
    private final ViewGroup scrollContainer;
    private Runnable pendingLayoutAction;

    ScrollFlagsLayoutListener(View appBarChild, ViewGroup scrollContainer) {
        this.appBarChild = appBarChild;
        this.scrollContainer = scrollContainer;
    }

    @Override
    public void onGlobalLayout() {
        final View view = scrollContainer.getChildAt(0);

        if (view != null) {
            int contentHeight = view.getHeight() + scrollContainer.getPaddingTop() + scrollContainer.getPaddingBottom();
            final AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) appBarChild.getLayoutParams();

            // Example: a container 1000 tall, an app bar child 300 tall with minimum 100, and
            // content 750. With exit-until-collapsed the limit is 1000 - 300 + 100 = 800, so
            // scrolling is turned off; without it the limit is 700 and scrolling stays on.
            if ((lp.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL) > 0) {
                if ((lp.getScrollFlags() & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) > 0) { // the collapsed child keeps its minimum height
                    if (contentHeight <= scrollContainer.getHeight() - appBarChild.getHeight() + appBarChild.getMinimumHeight()) {
                        lp.setScrollFlags(lp.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        // The layout is requested again so the changed flags take effect.
                        appBarChild.requestLayout();
                    }
                } else {
                    if (contentHeight <= scrollContainer.getHeight() - appBarChild.getHeight()) {
                        lp.setScrollFlags(lp.getScrollFlags() & ~AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                        appBarChild.requestLayout();
                    }
                }
            } else {
                // Scrolling is turned back on only when the content exceeds the whole container, a
                // higher limit than the ones used to turn it off.
                if (contentHeight > scrollContainer.getHeight()) {
                    lp.setScrollFlags(lp.getScrollFlags() | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
                    appBarChild.requestLayout();
                }
            }
        } else {
            AppLog.err("ScrollView doesn't have a child in Order Edit screen. It is strange.");
        }

        if (pendingLayoutAction != null) {
            pendingLayoutAction.run();
            pendingLayoutAction = null;
        }
    }

}
