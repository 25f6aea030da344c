package atws.shared.fyi;

import atws.activity.base.ActivityListener;

/**
 * Builds the pages of the notifications screen.
 */
public interface FyiFragmentFactory {

    ActivityListener fyiFragment();

    ActivityListener bulletinFragment();

    ActivityListener twsPushFragment();
}
