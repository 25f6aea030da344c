/*
 * Saves and restores the scroll position of one view across state saves or into an Intent. The
 * view's type decides the data kept. A ScrollControlListView stores one item position, and a
 * ScrollView stores x and y pixel offsets. Any other view stores and restores nothing.
 * restoreViewport reads the same keys that saveViewport and saveViewportToIntent write.
 */
package atws.shared.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import atws.shared.ui.table.ScrollControlListView;

public class ViewportPositionHelper {

    private final View view;

    public ViewportPositionHelper(View view) {
        this.view = view;
    }

    public void restoreViewport(Bundle savedInstanceState) {
        // A null Bundle means a fresh start, so there is nothing to restore.
        if (savedInstanceState == null) {
            return;
        }

        if (this.view instanceof ScrollControlListView) {
            int listPosition = savedInstanceState.getInt("viewport_position");
            // Position 0 is also the default for a missing key, so it is treated as needing no
            // scroll.
            if (listPosition != 0) {
                ScrollControlListView lv = (ScrollControlListView) this.view;
                // The restored position is set as a pending smooth scroll rather than scrolled to
                // immediately.
                lv.setPendingSmoothScrollPosition(listPosition);
            }
        } else if (this.view instanceof ScrollView) {
            ScrollView sw = (ScrollView)this.view;
            int scrollX = savedInstanceState.getInt("viewport_position_x");
            int scrollY = savedInstanceState.getInt("viewport_position_y");
            // Skipped at (0, 0), which is both the default for missing keys and the starting
            // offset.
            if (scrollX != 0 || scrollY != 0) {
                sw.scrollTo(scrollX, scrollY);
            }
        }
    }

    public void saveViewport(Bundle outState) {
        if (outState == null) {
            return;
        }
        if (this.view instanceof ScrollControlListView) {
            // The list branch writes one key; the ScrollView branch writes two separate keys.
            int firstPosition = getListPosition();
            outState.putInt("viewport_position", firstPosition);
        } else if (this.view instanceof ScrollView) {
            ScrollView sw = (ScrollView)this.view;
            int x = sw.getScrollX();
            int y = sw.getScrollY();
            outState.putInt("viewport_position_x", x);
            outState.putInt("viewport_position_y", y);
        }
    }


    public void saveViewportToIntent(Intent intentToAdd) {
        if (intentToAdd == null) {
            return;
        }
        if (this.view instanceof ScrollControlListView) {
            int firstPosition = getListPosition();
            // Uses the same key as the Bundle path, so the receiving screen can restore from its
            // Intent extras.
            intentToAdd.putExtra(
                    "viewport_position",
                    firstPosition);
        } else if (this.view instanceof ScrollView) {
            ScrollView sw = (ScrollView)this.view;
            int x = sw.getScrollX();
            int y = sw.getScrollY();
            intentToAdd.putExtra("viewport_position_x", x);
            intentToAdd.putExtra("viewport_position_y", y);
        }
    }

    protected int getListPosition() {
        ScrollControlListView listView = (ScrollControlListView) this.view;
        // A pending smooth-scroll target takes priority over the first visible row. This keeps a
        // save made before that scroll runs from recording an older position. Only valid when the
        // view is a ScrollControlListView, because of the cast.
        Integer pendingPosition = listView.getPendingSmoothScrollPosition();
        int firstPosition;
        if (pendingPosition == null) {
            firstPosition = listView.getFirstVisiblePosition();
        } else {
            firstPosition = pendingPosition;
        }
        return firstPosition;
    }


}
