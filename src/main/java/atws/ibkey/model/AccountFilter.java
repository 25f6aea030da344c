package atws.ibkey.model;

import AlvoVik.DebitCard;

import account.Account;

import com.ib.ibkey.model.IbKeyInfo;

/**
 * Selects the debit cards of the account chosen in the app (all cards when no single account is
 * chosen) and tells the state of the accounts they draw on.
 */
public class AccountFilter {
    private final Account m_account;

    public AccountFilter(Account account) {
        m_account = account;
    }

    private boolean accepts(DebitCard card) {
        return m_account == null || m_account.getId() == null || m_account.getId().isEmpty() || m_account.isAllAccounts()
                || m_account.getId().equals(card.accountId);
    }

    /** One of the selected cards' accounts has the state ("BARRED", "LIMITED"). */
    private boolean hasAccountState(String ibKeyUser, String state) {
        if (ibKeyUser == null || !ibKeyUser.equals(IbKeyInfo.getUserId())) {
            return false;
        }
        for (DebitCard card : IbKeyInfo.defaultSdk().getDebitCards()) {
            if (accepts(card) && state.equals(card.accountState)) {
                return true;
            }
        }
        return false;
    }

    /** The account is barred: its cards can be seen but not used or changed. */
    public boolean isBarred(String ibKeyUser) {
        return hasAccountState(ibKeyUser, "BARRED");
    }

    /** The account is limited: its cards are listed with a notice. */
    public boolean isLimited(String ibKeyUser) {
        return hasAccountState(ibKeyUser, "LIMITED");
    }
}
