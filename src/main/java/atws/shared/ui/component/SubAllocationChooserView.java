/*
 * Account chooser whose list comes from AccountManager and holds groups, profiles and allocations.
 * When the selection is refreshed, it forwards a concrete account to the allocation dialog
 * listener: the first child or the first sub-account of the chosen entry, or the entry itself. A
 * missing selection falls back to the control's override account, then to the adapter's first
 * item. updateAdapter hides the view while the adapter is empty. onResume rebuilds the adapter,
 * and onPause clears the selection.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import account.Account;
import account.AccountManager;
import atws.shared.allocation.BundleKeys;
import atws.shared.allocation.ChooserMode;
import atws.shared.util.ViewUtils;
import app.control.Control;
import utils.AppLog;

import java.util.List;

/**
 * Account chooser over the allocations (groups and profiles), whose sub-accounts it offers; it hides itself when the
 * adapter has no items (a user with no allocations).
 */
public class SubAllocationChooserView extends AccountChoicerView {

    public SubAllocationChooserView(Context context) {
        super(context);
        init(context, null);
    }

    public SubAllocationChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SubAllocationChooserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected Bundle createAllocationDialogBundle() {
        Bundle b = super.createAllocationDialogBundle();
        // Asks the allocation dialog to run in the secondary-chooser mode that lists sub-accounts,
        // opening collapsed.
        b.putString("expandable_allocation_display_mode", ChooserMode.SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS.name());
        b.putBoolean(BundleKeys.EXPANDED_STATE, false);
        return b;
    }

    @Override
    public void updateAdapter() {
        super.updateAdapter();
        // The view is visible only while the adapter has at least one item.
        ViewUtils.setVisibleIf(this, adapter().getCount() > 0);
    }

    @Override
    public void updateAdapterSelection() {
        final AccountAdapter accountAdapter = adapter();
        Account currentAccount = selectedAccount();
        // fall back to the override account, then to the first item of the adapter
        if (accountAdapter != null && (currentAccount == null || accountAdapter.getPosition(currentAccount) < 0)) {
            // The current selection is missing or not among the adapter's items, so the control's
            // override account is tried next.
            currentAccount = Control.getInstance().getAccountOverride();
            if (currentAccount == null || accountAdapter.getPosition(currentAccount) < 0) {
                if (accountAdapter.getCount() > 0) {
                    Account newSelection = accountAdapter.getItem(0);

                    AppLog.log(String.format("SubAllocationChooserView.updateAdapterSelection: %s is outside of %s, selecting %s",
                            currentAccount, accountAdapter.getAccounts(), newSelection), true);
                    currentAccount = newSelection;
                } else {
                    // With an empty adapter, the override account (possibly null) is stored as the
                    // selection. The check below then finds no adapter position for it, so no
                    // listener call follows.
                    selectedAccount(currentAccount);
                }
            }
        }
        // Only an account that the adapter actually contains is forwarded to the listener.
        if (currentAccount != null && accountAdapter.getPosition(currentAccount) >= 0) {
            Account selection = currentAccount;
            // Children take precedence over sub-accounts. For example, a group with both forwards
            // its first child, and an account with neither is forwarded as is.
            if (currentAccount.hasChildren()) {
                selection = currentAccount.getChildren().get(0);
            } else if (currentAccount.hasSubAccounts()) {
                selection = currentAccount.getSubAccounts().get(0);
            }

            if (!AppLog.isSameAccount(currentAccount, selection)) {
                AppLog.log(String.format("SubAllocationChooserView.updateAdapterSelection: default account %s has children," +
                        " selecting first child %s", currentAccount, selection), true);
            }
            // The listener receives the resolved child or sub-account rather than the adapter
            // entry itself.
            m_allocationDialogListener.onAccountSelected(selection);
        }
    }

    @Override
    protected void showAllocationDialog() {
        // An empty account list skips the dialog and only logs a debug line.
        if (!AppLog.isEmpty(accounts())) {
            super.showAllocationDialog();
        } else {
            AppLog.debug("SubAllocationChooserView.showAllocationDialog: skipped due empty list");
        }
    }

    @Override
    protected List<Account> accounts() {
        // The flag mask combines groups, profiles and allocations into one list.
        return AccountManager.getAccounts(Account.GROUP | Account.PROFILE | Account.ALLOCATION);
    }

    @Override
    public void onPause() {
        // Clearing the selection on pause means updateAdapterSelection falls back again to the
        // override account or the first item after resume.
        selectedAccount(null);
    }

    @Override
    public void onResume() {
        // Resuming rebuilds the adapter, which also re-evaluates whether the view is visible.
        updateAdapter();
    }
}
