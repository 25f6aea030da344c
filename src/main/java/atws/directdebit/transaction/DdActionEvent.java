package atws.directdebit.transaction;

import java.util.Collections;
import java.util.List;

/**
 * A row of the direct debit list. Its view type picks the row's layout; a tap on the row acts by
 * the same number (the action type).
 */
public interface DdActionEvent<S> {
    /** The row type: 0 is an account's header row. */
    default int getViewType() {
        return 0;
    }

    default int getActionType() {
        return getViewType();
    }

    /** The status rows shown under this row when it is expanded. */
    default List<S> getStates() {
        return Collections.emptyList();
    }

    default int getStateCount() {
        return getStates().size();
    }
}
