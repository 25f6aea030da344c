package atws.ibkey.directdebit.transaction;

import atws.directdebit.transaction.DdActionEvent;

/**
 * The banner that invites to enroll accounts in direct debit; a tap opens the configuration.
 */
public abstract class DdEnrollEvent implements DdActionEvent {
    private final boolean m_single;

    protected DdEnrollEvent(boolean single) {
        m_single = single;
    }

    /** Only one account can be enrolled. */
    public boolean isSingle() {
        return m_single;
    }

    @Override
    public int getViewType() {
        return 5;
    }
}
