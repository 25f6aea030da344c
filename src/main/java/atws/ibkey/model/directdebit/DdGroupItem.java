package atws.ibkey.model.directdebit;

import atws.directdebit.transaction.DdActionEvent;

/**
 * The footer under an account's rows: a tap loads more of them.
 */
public class DdGroupItem implements DdActionEvent {
    @Override
    public int getViewType() {
        return 6;
    }
}
