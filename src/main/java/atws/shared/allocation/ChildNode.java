package atws.shared.allocation;

import account.Account;

/**
 * An account (or an allocation group or profile) of the allocation chooser; it shows the account's
 * display name.
 */
public class ChildNode extends ListNode {
    private final Account m_account;

    public ChildNode(Account account, int depth) {
        super(depth);
        m_account = account;
    }

    public Account getAccount() {
        return m_account;
    }

    @Override
    public NodeType getType() {
        return NodeType.CHILD;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChildNode && ((ChildNode) o).m_account.equals(m_account);
    }

    @Override
    public int hashCode() {
        return m_account.hashCode();
    }

    @Override
    public String toString() {
        return m_account.getDisplayName();
    }
}
