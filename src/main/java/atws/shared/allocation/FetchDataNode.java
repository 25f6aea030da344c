/*
 * A placeholder row standing for an account's sub-accounts while they load; it keeps that account
 * and shows the localized loading text as its label.
 */
package atws.shared.allocation;

import account.Account;
import atws.shared.R;
import atws.shared.resources.ResourceStrings;

/**
 * Stands for the sub-accounts of an account while they load.
 */
public class FetchDataNode extends ListNode {
    private final Account m_account;

    public FetchDataNode(Account account, int depth) {
        super(depth);
        m_account = account;
    }

    public Account getAccount() {
        return m_account;
    }

    @Override
    public NodeType getType() {
        return NodeType.FETCH_DATA;
    }

    @Override
    public String toString() {
        return ResourceStrings.getString(R.string.LOADING);
    }
}
