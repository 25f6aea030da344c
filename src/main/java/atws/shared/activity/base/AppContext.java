package atws.shared.activity.base;

import android.app.Activity;

/**
 * A collapse callback that ends on the collapse criteria alone, and may ask the screen reached
 * to skip its next subscribe.
 */
public abstract class AppContext implements DoneCallback {

    @Override
    public boolean isReached(Activity activity) {
        return false;
    }

    @Override
    public abstract void onDone(Activity contextActivity, boolean previousActivityFound);

    public abstract boolean skipSubscribe(Activity contextActivity);
}
