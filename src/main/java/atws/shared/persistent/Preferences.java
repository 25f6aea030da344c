package atws.shared.persistent;

import account.AccountManager;

/**
 * Settings of the order ticket that follow from the user's accounts.
 */
public final class Preferences {
    public static final Preferences INSTANCE = new Preferences();

    private Preferences() {
    }

    /** The ticket's account can be switched to another one of the user (there are several). */
    public boolean isSyntheticAccount() {
        return AccountManager.getAccounts().size() > 1;
    }
}
