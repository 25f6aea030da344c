package account;

/**
 * Told when the application's selected account changes.
 */
public interface AccountSelectionListener {
    void accountSelected(Account account);
}
