package requests;

import account.Account;

/**
 * What the session's data says of the selected account.
 */
public class AccountRequest {
    private final Account m_account;

    public AccountRequest(Account account) {
        m_account = account;
    }

    /** Alerts are kept for trading accounts. */
    public boolean isAlertsSupported() {
        return m_account != null && m_account.isTradingAccount();
    }
}
