package atws.shared.fyi;

import android.os.Bundle;

import atws.shared.activity.base.BaseSubscription;

/**
 * The page listing the notifications.
 */
public interface FyiProvider {

    /** A notification arrived (pushed): the list is loaded again. */
    void updateArrived(Bundle update);

    BaseSubscription<?> getSubscription();
}
