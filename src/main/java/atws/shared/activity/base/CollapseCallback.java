package atws.shared.activity.base;

import android.app.Activity;

/**
 * Collapse callback in the terms of its callers: canCollapse tells whether the collapse may end
 * on an activity, onCollapseDone is told where it ended and whether it failed to reach the target.
 */
public abstract class CollapseCallback implements DoneCallback {

    public boolean canCollapse(Activity currentActivity) {
        return false;
    }

    public abstract void onCollapseDone(Activity collapsedActivity, boolean failed);

    @Override
    public boolean isReached(Activity activity) {
        return canCollapse(activity);
    }

    @Override
    public void onDone(Activity activity, boolean reached) {
        // Reached through canCollapse: the activity already is the target, nothing more to do.
        onCollapseDone(activity, reached);
    }
}
