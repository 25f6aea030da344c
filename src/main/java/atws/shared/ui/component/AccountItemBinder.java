/*
 * Writes an account into a list row: empty for no account, the all-accounts string for that entry,
 * else the account's label, then the privacy mode of a privacy-mode view.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import account.Account;

import atws.shared.R;

/**
 * Fills a row of the account chooser's list with an account.
 */
public class AccountItemBinder {
    private final Context m_context;

    public AccountItemBinder(Context context) {
        m_context = context;
    }

    public void bind(View view, Account account) {
        final View textView = view.findViewById(R.id.custom_combo_text);
        // Falls back to the row itself when it is a text view; with neither, the row is left as it
        // is.
        final TextView text = textView instanceof TextView ? (TextView) textView : view instanceof TextView ? (TextView) view : null;
        if (text == null) {
            return;
        }
        if (account == null) {
            text.setText("");
        } else if (account.isAllAccounts()) {
            text.setText(m_context.getString(R.string.ALL_ACCOUNTS));
        } else {
            text.setText(account.getLabel());
        }
        if (text instanceof PrivacyModeTextView) {
            PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) text, account);
        }
    }
}
