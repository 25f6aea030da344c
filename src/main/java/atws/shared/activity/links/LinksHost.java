package atws.shared.activity.links;

import android.app.Activity;
import android.view.View;

/**
 * The screen that shows a links list.
 */
public interface LinksHost {
    Activity getActivity();

    View contentView();

    <T extends View> T findViewById(int id);

    BaseLinksLogic.LinksState state();

    /** Whether the session has bulletins to show. */
    boolean hasBulletins();
}
