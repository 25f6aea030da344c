package atws.activity.base;

import atws.shared.activity.base.StatefulActivity;

/**
 * A screen whose keys go through its logic: BACK is held back once its state was saved.
 */
public interface KeyHandlingHost extends StatefulActivity {
    BaseActivityLogic baseLogic();
}
