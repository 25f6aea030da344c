package atws.ibkey.model.directdebit;

import atws.ibkey.directdebit.transaction.DdEnrollEvent;

/**
 * The enroll banner on top of the list, for the accounts whose requests wait for enrollment.
 */
public class DdSelectAllItem extends DdEnrollEvent {
    public DdSelectAllItem(boolean single) {
        super(single);
    }
}
