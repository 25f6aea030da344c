package account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One account, allocation group or profile the user may trade for, as the server lists it at login.
 * The type is a bit mask (the constants below); AccountManager filters its list with such masks.
 */
public class Account {
    /** The "all accounts" aggregate entry. */
    public static final long ALL_ACCOUNTS = 1L;
    /** A real (tradable) account, top level or sub-account. */
    public static final long ACCOUNT = 2L;
    public static final long GROUP = 16L;
    public static final long PROFILE = 32L;
    /** Top-level entry of the main account chooser. */
    public static final long MAIN = 64L;
    /** Allocation (group or profile) used for order placement. */
    public static final long ALLOCATION = 128L;

    public static final Account NONE = new Account("", "None", 0L);
    public static final Account EMPTY = new Account(null, "", 0L);
    public static final Account ALL = new Account("All", "All", ALL_ACCOUNTS);

    private final String m_id;
    private final String m_displayName;
    private final long m_type;
    private String m_alias;
    private boolean m_restricted;
    private boolean m_taxOpt;
    private boolean m_privacyExempt;
    private boolean m_manualOrderTime;
    private final List<Account> m_children = new ArrayList<>();
    private final List<Account> m_subAccounts = new ArrayList<>();

    public Account(String id, String displayName, long type) {
        m_id = id;
        m_displayName = displayName;
        m_type = type;
    }

    public String getId() { return m_id; }

    public long getType() { return m_type; }

    public boolean hasType(long mask) { return (m_type & mask) != 0; }

    /** Alias when the user gave one, else the server's display name, else the id. */
    public String getDisplayName() {
        if (m_alias != null && m_alias.length() > 0) {
            return m_alias;
        }
        return m_displayName != null && m_displayName.length() > 0 ? m_displayName : m_id;
    }

    /** Text of the chooser item: the id, followed by the alias when there is one. */
    public String getLabel() {
        return m_alias != null && m_alias.length() > 0 && !m_alias.equals(m_id) ? m_id + " " + m_alias : getDisplayName();
    }

    public void setRestricted(boolean restricted) { m_restricted = restricted; }

    public boolean isRestricted() { return m_restricted; }

    public boolean isTaxOptAccount() { return m_taxOpt; }

    public boolean isPrivacyExempt() { return m_privacyExempt; }

    /** The account's orders carry the time the user gave them (regulation): a cancel asks for it. */
    public void setManualOrderTime(boolean manualOrderTime) { m_manualOrderTime = manualOrderTime; }

    public static boolean requiresManualTime(Account account) {
        return account != null && account.m_manualOrderTime;
    }

    public boolean isAllAccounts() { return hasType(ALL_ACCOUNTS); }

    public boolean isTradingAccount() { return hasType(ACCOUNT) && !hasType(ALLOCATION); }

    /** How an order of a group (equal quantities) or a profile (by percent) is shared out; null for one account. */
    public AllocationSettings getAllocationSettings() {
        return hasType(GROUP) ? new AllocationSettings(OrderAllocation.EqualQuantity)
                : hasType(PROFILE) ? new AllocationSettings(OrderAllocation.PctChange) : null;
    }

    /** NONE, EMPTY and entries without an id are not valid accounts. */
    public boolean isValid() {
        return this != NONE && this != EMPTY && m_id != null && m_id.length() > 0;
    }

    public List<Account> getChildren() { return Collections.unmodifiableList(m_children); }

    public boolean hasChildren() { return !m_children.isEmpty(); }

    public void addChild(Account child) { m_children.add(child); }

    public List<Account> getSubAccounts() { return Collections.unmodifiableList(m_subAccounts); }

    public boolean hasSubAccounts() { return !m_subAccounts.isEmpty(); }

    /** True when the account of this id is known and privacy exempt. */
    public static boolean isPrivacyExemptAccount(String accountId) {
        Account account = AccountManager.findAccount(accountId);
        return account != null && account.isPrivacyExempt();
    }

    /** An advisor's account: it has sub-accounts. */
    public static boolean isAdvisor(Account account) {
        return account != null && account.hasSubAccounts();
    }

    /** A financial advisor's allocation: a group or a profile. */
    public static boolean isFa(Account account) {
        return account != null && account.hasType(GROUP | PROFILE);
    }

    /** The account was chosen and the server has not yet confirmed the change. */
    public boolean isPending() {
        return app.control.Control.getInstance().isAccountChangePending() && equals(app.control.Control.getInstance().getSelectedAccount());
    }

    public static boolean isNoneOrNull(Account account) {
        return account == null || account == NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Account)) {
            return false;
        }
        Account other = (Account) o;
        return m_type == other.m_type && (m_id == null ? other.m_id == null : m_id.equals(other.m_id));
    }

    @Override
    public int hashCode() {
        return (m_id == null ? 0 : m_id.hashCode()) * 31 + (int) m_type;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
