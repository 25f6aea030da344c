package account;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import atws.shared.allocation.ChooserMode;

/**
 * The accounts, allocation groups and profiles of the logged-in user (the "allocation holder" that
 * Control hands out). Filled from the server's account list through setAccounts; the static
 * queries filter it with the type masks of Account.
 */
public class AccountManager {
    private static final AccountManager INSTANCE = new AccountManager();

    private final List<Account> m_accounts = new CopyOnWriteArrayList<>();
    private final List<AccountChangeListener> m_listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> m_dataListeners = new CopyOnWriteArrayList<>();
    private volatile boolean m_loaded;

    /** The user has not yet been told of order warnings once (the stored flag is not set). */
    public static boolean shouldRememberWarnings() {
        atws.shared.persistent.PersistentSettings2 s = atws.shared.persistent.UserPersistentStorage.instance();
        return s != null && !s.isRememberWarnings();
    }

    public static AccountManager instance() {
        return INSTANCE;
    }

    /** Replaces the list (top-level entries; children and sub-accounts hang below them) and tells the listeners. */
    public void setAccounts(List<Account> accounts) {
        m_accounts.clear();
        if (accounts != null) {
            m_accounts.addAll(accounts);
        }
        m_loaded = true;
        for (AccountChangeListener listener : m_listeners) {
            listener.onAccountsChanged();
        }
        for (Runnable listener : m_dataListeners) {
            listener.run();
        }
    }

    /** The session's allocation data (accounts, groups, profiles and their sub-accounts): kept here. */
    public AccountManager getAllocationManager() {
        return this;
    }

    /** The callback runs when the accounts change. */
    public void registerDataListener(Runnable callback) {
        if (callback != null && !m_dataListeners.contains(callback)) {
            m_dataListeners.add(callback);
        }
    }

    /** The callback runs when data of the kind for the account comes (sub-accounts come with the accounts). */
    public void registerDataListener(SubscriptionKinds.Kind kind, Account account, Runnable callback) {
        registerDataListener(callback);
    }

    /** Forgets the accounts, e.g. on logout. */
    public void clear() {
        m_accounts.clear();
        m_loaded = false;
    }

    public void addListener(AccountChangeListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(AccountChangeListener listener) {
        m_listeners.remove(listener);
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    public boolean hasAllocationGroups() {
        return !getAccounts(Account.GROUP).isEmpty();
    }

    public boolean hasAllocationProfiles() {
        return !getAccounts(Account.PROFILE).isEmpty();
    }

    public boolean isAllocationAccount(Account account) {
        return account != null && account.hasType(Account.ALLOCATION | Account.GROUP | Account.PROFILE);
    }

    /** An account may be switched to when it is one of ours (or the "all" entry while there are several). */
    public boolean isAllowed(Account account) {
        if (account == null) {
            return false;
        }
        if (account.isAllAccounts()) {
            return getAccounts(Account.ACCOUNT).size() > 1;
        }
        return findAccount(account.getId()) != null;
    }

    /** A chooser is offered once the accounts are loaded and one of the allowed ids (any, when none are given) is known. */
    public boolean isAllowed(ChooserMode mode, List<String> allowedIds) {
        if (!m_loaded || m_accounts.isEmpty()) {
            return false;
        }
        if (allowedIds == null || allowedIds.isEmpty()) {
            return true;
        }
        for (String id : allowedIds) {
            if (findAccount(id) != null) {
                return true;
            }
        }
        return false;
    }

    /** Every known entry, top level first, each followed by its children and sub-accounts. */
    /** The account of an id, among all the accounts and their children; NONE when there is none. */
    public static Account accountOf(String id) {
        for (Account account : getAccounts()) {
            if (account.getId() != null && account.getId().equals(id)) {
                return account;
            }
        }
        return Account.NONE;
    }

    public static List<Account> getAccounts() {
        List<Account> result = new ArrayList<>();
        for (Account account : INSTANCE.m_accounts) {
            addTree(account, result);
        }
        return result;
    }

    private static void addTree(Account account, List<Account> result) {
        result.add(account);
        for (Account child : account.getChildren()) {
            addTree(child, result);
        }
        for (Account sub : account.getSubAccounts()) {
            addTree(sub, result);
        }
    }

    /** The entries whose type has any bit of the mask; ALL comes first when the mask asks for it and there are several accounts. */
    public static List<Account> getAccounts(long mask) {
        List<Account> result = new ArrayList<>();
        List<Account> all = getAccounts();
        if ((mask & Account.ALL_ACCOUNTS) != 0) {
            int count = 0;
            for (Account account : all) {
                if (account.hasType(Account.ACCOUNT)) {
                    count++;
                }
            }
            if (count > 1) {
                result.add(Account.ALL);
            }
        }
        for (Account account : all) {
            if (account.hasType(mask & ~Account.ALL_ACCOUNTS) && !result.contains(account)) {
                result.add(account);
            }
        }
        return result;
    }

    /** Like getAccounts(mask), narrowed to the ids given (null: all). */
    public static List<Account> getAccounts(long mask, List<String> ids) {
        List<Account> result = getAccounts(mask);
        if (ids != null) {
            for (java.util.Iterator<Account> it = result.iterator(); it.hasNext(); ) {
                Account a = it.next();
                if (a != Account.ALL && !ids.contains(a.getId())) {
                    it.remove();
                }
            }
        }
        return result;
    }

    public static List<Account> accountsFor(long mask) {
        return getAccounts(mask);
    }

    public static List<Account> accounts(long mask) {
        return getAccounts(mask);
    }

    public static List<Account> getAccountsForAlloc(long mask) {
        return getAccounts(mask);
    }

    /** By id; also finds ALL by its id. */
    public static Account findAccount(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(Account.ALL.getId())) {
            return Account.ALL;
        }
        for (Account account : getAccounts()) {
            if (id.equals(account.getId())) {
                return account;
            }
        }
        return null;
    }

    /** By the text a chooser shows: display name, label or id. */
    public static Account findAccountByName(String name) {
        if (name == null) {
            return null;
        }
        for (Account account : getAccounts()) {
            if (name.equals(account.getDisplayName()) || name.equals(account.getLabel()) || name.equals(account.getId())) {
                return account;
            }
        }
        return null;
    }
}
