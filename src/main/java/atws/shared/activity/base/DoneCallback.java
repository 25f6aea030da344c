package atws.shared.activity.base;

import android.app.Activity;

/**
 * Told by ActivityCollapser when a collapse of the activity stack ends.
 */
public interface DoneCallback {
    /**
     * @return true when the activity is the final target (the collapse may end there)
     */
    boolean isReached(Activity activity);

    void onDone(Activity activity, boolean reached);
}
