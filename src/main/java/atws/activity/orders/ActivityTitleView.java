/*
 * Switches a toolbar title between three child views as the app bar scrolls. While the header is
 * expanded it shows either the spinner or the plain label, and once collapsed it shows the order
 * description. The offset listener registered in the constructor sets the collapsed flag, while
 * setSpinnerEnabled and setTitleVisible set the other two inputs. Every change goes through
 * updateVisibility, which recomputes the whole state from all three. A separate container is shown
 * only while the header is collapsed and the title has been made visible.
 */
package atws.activity.orders;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import utils.AppLog;

import control.OrderSide;

import atws.app.R;
import atws.shared.util.ViewUtils;

import com.google.android.material.appbar.AppBarLayout;

public class ActivityTitleView {
    /**
     * These three ids are used both to find the views in the toolbar and as the selector values
     * passed to showOnly.
     */
    private final int spinnerViewId = R.id.title_spinner;
    private final int labelViewId = R.id.title_label;
    private final int descriptionViewId = R.id.title_description;

    private final TextView labelView;
    private final TextView descriptionView;

    private final View spinnerView;

    private final View container;

    /**
     * Starts false, and the constructor does not call updateVisibility, so the views keep their
     * layout visibility until the first offset callback or setter runs.
     */
    private boolean collapsed;
    private boolean spinnerEnabled = true;

    /**
     * Holds the raw description text without the side prefix; this is what getTitle returns.
     */
    private CharSequence title = "";

    private boolean titleVisible = false;

    ActivityTitleView(FrameLayout toolbar, AppBarLayout header, View container) {
        this.container = container;
        // Hidden up front because it may only appear when collapsed and titleVisible are both
        // true, and neither is true yet.
        this.container.setVisibility(View.GONE);
        spinnerView = toolbar.findViewById(spinnerViewId);
        labelView = (TextView) toolbar.findViewById(labelViewId);
        descriptionView = (TextView) toolbar.findViewById(descriptionViewId);
        header.addOnOffsetChangedListener(new OffsetChangedListener());
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitleVisible(boolean visible) {
        titleVisible = visible;
        updateVisibility();
    }

    /**
     * Hides all three views first, so exactly one ends up visible for a known id and none for any
     * other value.
     */
    private void showOnly(int what) {
        spinnerView.setVisibility(View.GONE);
        labelView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        switch (what) {
            case spinnerViewId:
                spinnerView.setVisibility(View.VISIBLE);
                break;
            case labelViewId:
                labelView.setVisibility(View.VISIBLE);
                break;
            case descriptionViewId:
                descriptionView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateVisibility() {
        if (collapsed) {
            showOnly(descriptionViewId);
        } else {
            if (spinnerEnabled) {
                showOnly(spinnerViewId);
            } else {
                showOnly(labelViewId);
            }
        }
        ViewUtils.setVisible(container, collapsed && titleVisible);
    }

    public void setLabelText(CharSequence text) {
        if (labelView != null) {
            labelView.setText(text);
        }
    }

    /**
     * Stores text as the title even when the description view is absent. The shown text is the
     * side's display name, a space, then text; when the display name is empty no space is added
     * and the text shows alone.
     */
    public void setDescription(CharSequence text, char side) {
        title = text;
        if (descriptionView != null) {
            String sideText = OrderSide.fromCode(side).getDisplayName();
            if (!AppLog.isEmptyText(sideText)) {
                sideText = sideText + " ";
            }
            descriptionView.setText(TextUtils.concat(sideText, text));
        }
    }

    public void setSpinnerEnabled(boolean enabled) {
        spinnerEnabled = enabled;
        updateVisibility();
    }

    private class OffsetChangedListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts at -1, which an AppBarLayout offset (zero or negative) never equals, so the first
         * callback always updates the views.
         */
        private int lastOffset = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (verticalOffset != lastOffset) {
                lastOffset = verticalOffset;
                // Any nonzero offset counts as collapsed, even a partial scroll of a few pixels.
                collapsed = verticalOffset != 0;
                updateVisibility();
            }
        }
    }
}
