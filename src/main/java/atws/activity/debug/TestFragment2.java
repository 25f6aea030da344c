/*
 * Tooltip test page with five buttons. Each shows an ArrowTooltip with the same title, message,
 * rectangular highlight and DUMMY type, anchored to the pressed button, and the buttons differ
 * only in the gravity they pass. Ids ending in Below pass TOP and those ending in Above pass
 * BOTTOM, while left, center and right map to START, CENTER_HORIZONTAL and END. The host activity
 * is cast to BaseActivity, so this page works only inside one; DebugActivity is a BaseActivity and
 * reports that it supports tooltips.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.tooltip.ArrowTooltip;
import atws.shared.ui.tooltip.TooltipType;

public class TestFragment2 extends BaseRootFragment {

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.test2, container, false);

        rootView.findViewById(R.id.leftBelowButton)
                .setOnClickListener(new View.OnClickListener() {
                    // The strings are read anew on each click, and the clicked button itself is
                    // passed as the anchor view.
                    @Override
                    public void onClick(View view) {
                        ((BaseActivity)getActivity())
                                .showTooltip(new ArrowTooltip(
                                           getActivity(),
                                           ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                                           ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                                           Gravity.START | Gravity.TOP,
                                           ArrowTooltip.HighlightShape.RECTANGULAR,
                                           TooltipType.DUMMY,
                                           false
                                   ),
                                   view);
                    }
                });

        rootView.findViewById(R.id.leftAboveButton)
                .setOnClickListener(new View.OnClickListener() {
                    // Same tooltip as the left-below button, with BOTTOM in place of TOP.
                    @Override
                    public void onClick(View view) {

                        ((BaseActivity)getActivity())
                                .showTooltip(new ArrowTooltip(
                                               getActivity(),
                                               ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                                               ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                                               Gravity.START | Gravity.BOTTOM,
                                               ArrowTooltip.HighlightShape.RECTANGULAR,
                                               TooltipType.DUMMY,
                                               false
                                       ),
                                        view
                                );
                    }
                });

        rootView.findViewById(R.id.centerAboveButton)
                .setOnClickListener(new View.OnClickListener() {
                    // Centered case: CENTER_HORIZONTAL replaces START, with BOTTOM as for the
                    // other above button.
                    @Override
                    public void onClick(View view) {

                        ((BaseActivity)getActivity())
                                .showTooltip(new ArrowTooltip(
                                       getActivity(),
                                       ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                                       ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                                       Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                                       ArrowTooltip.HighlightShape.RECTANGULAR,
                                       TooltipType.DUMMY, false
                                   ),
                                   view
                                );
                    }
                });

        rootView.findViewById(R.id.centerBelowButton)
                .setOnClickListener(new View.OnClickListener() {
                    // Mirror of the center-above button, with TOP in place of BOTTOM.
                    @Override
                    public void onClick(View view) {
                        ((BaseActivity)getActivity())
                            .showTooltip(new ArrowTooltip(
                                        getActivity(),
                                        ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                                        ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                                        Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                                        ArrowTooltip.HighlightShape.RECTANGULAR,
                                        TooltipType.DUMMY, false
                                    ),
                                    view
                            );
                    }
                });

        rootView.findViewById(R.id.rightBelowButton)
                .setOnClickListener(new View.OnClickListener() {
                    // The only right-side case: END with TOP, and there is no right-above button.
                    @Override
                    public void onClick(View view) {
                        ((BaseActivity)getActivity())
                                .showTooltip(new ArrowTooltip(
                                        getActivity(),
                                        ResourceStrings.getString(R.string.WATCHLIST_LIBRARY),
                                        ResourceStrings.getString(R.string.WATCHLIST_TOOLTIP_MESSAGE),
                                        Gravity.END | Gravity.TOP,
                                        ArrowTooltip.HighlightShape.RECTANGULAR,
                                        TooltipType.DUMMY,
                                        false
                                    ),
                                    view
                                );
                    }
                });

        return rootView;
    }

    @Override
    public String toString() {
        // Tab title read by DebugActivity's adapter.
        return "Tooltips";
    }
}
