package account;

/**
 * Listener of an account chooser view: told of each account picked in it.
 */
public interface AccountListener {
    void accountSelected(Account account);
}
