package atws.shared.allocation;

import java.util.List;

import account.Account;

/**
 * What the allocation dialog reports to the chooser that opened it.
 */
public interface AllocationDialogListener {
    void onAccountSelected(Account account);

    void onClosed();

    /**
     * Ids of the accounts the dialog offers.
     */
    List<String> getAccountIds();
}
