package atws.shared.fyi;

import android.os.Bundle;

import atws.shared.activity.base.BaseSubscription;

/**
 * The page listing the notifications.
 */
public interface FyiProvider {

    /** The notifications changed (one arrived, one was read): the page shows them again. */
    void updateArrived(Bundle update);

    BaseSubscription<?> getSubscription();
}
