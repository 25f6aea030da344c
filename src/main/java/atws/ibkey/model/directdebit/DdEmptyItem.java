package atws.ibkey.model.directdebit;

import atws.directdebit.transaction.DdActionEvent;

/**
 * The footer of an account without requests or checks.
 */
public class DdEmptyItem implements DdActionEvent {
    @Override
    public int getViewType() {
        return 7;
    }
}
