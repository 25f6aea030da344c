package account;

/**
 * Told when the account list changes (AccountManager.setAccounts).
 */
public interface AccountChangeListener {
    void onAccountsChanged();
}
