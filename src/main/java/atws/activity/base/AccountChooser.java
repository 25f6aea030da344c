/*
 * Wires an account selector into a fragment's partial view and keeps its selection in step with
 * the app-wide selected account. setupView must run first: it finds the holder layout, builds the
 * item listener and the pending-account adapter, then calls setupAccountChoicer, which creates and
 * attaches the chooser adapter once and reconfigures its view on every call. When on-demand
 * account lists are allowed, a background logic task re-runs setupAccountChoicer through
 * AccountInfo.post each time it executes. The fragment forwards resume, pause and destroy;
 * onDestroy releases the pending adapter and cancels the task.
 */
package atws.activity.base;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import account.Account;
import account.AccountLogicTask;
import account.AccountManager;

import app.control.Control;

import atws.app.R;
import atws.shared.activity.account.PendingAccountAdapter;
import atws.shared.allocation.ChooserMode;
import atws.shared.app.AccountInfo;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.AccountChooserAdapter;
import atws.shared.util.ViewUtils;

import java.util.Collections;
import java.util.List;

public class AccountChooser {

    private AccountChooserAdapter accountChoicer;
    private PendingAccountAdapter allocationView;
    /**
     * Null when on-demand account lists are not allowed, which is why onDestroy checks it before
     * cancelling.
     */
    private AccountLogicTask accountChooserLogic;
    private LinearLayout accountHolder;
    private BaseFragment fragment;
    private OnItemSelectedListener itemSelectedListener;
    private final boolean privacyMode;

    public AccountChooser(BaseFragment fragment, boolean privacyMode) {
        this.fragment = fragment;
        this.privacyMode = privacyMode;
    }

    protected void setupView(View partialView) {

        accountHolder = (LinearLayout) partialView.findViewById(R.id.view_acc_holder);

        itemSelectedListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AccountChoicerView v = accountChoicer.getChoicerView();
                Account account;
                // An item may be an Account or any other object whose text is looked up as an
                // account name; if that lookup returns null, neither the chooser nor the pending
                // adapter changes, but the watermark is still refreshed.
                Object item = v.getItemAtPosition(position);
                if (item instanceof Account) {
                    account = (Account) item;
                } else {
                    account = AccountManager.findAccountByName(item.toString());
                }
                if (account != null) {
                    v.selectedAccount(account);
                    allocationView.setAccount(account);
                }
                fragment.setWatermark();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //ignore
            }
        };

        // Built before the chooser, whose first selection already reaches the listener that uses it.
        allocationView = new PendingAccountAdapter(partialView, null);
        setupAccountChoicer();

        // Only with on-demand account lists is the chooser rebuilt later; otherwise it is
        // configured once here.
        boolean reactOnSettingsChanges = Control.getInstance().getReadOnlyState().isAllowOnDemandAccountList();
        if (reactOnSettingsChanges) {
            accountChooserLogic = new AccountLogicTask("AccountChooserLogic") {
                @Override
                protected void execute() {
                    // The rebuild is posted through AccountInfo instead of run inline; it reuses
                    // the attached adapter because accountChoicer is non-null by then.
                    AccountInfo.post(new Runnable() {
                        public void run() {
                            setupAccountChoicer();
                        }
                    });
                }
            };
            accountChooserLogic.start();
        } else {
            accountChooserLogic = null;
        }
    }

    protected void setupAccountChoicer() {
        // The same empty list goes to isAllowed and to allowedAllocIds; when the primary chooser
        // is not allowed, nothing is created, accountChoicer stays null, and onResume and onPause
        // then do nothing.
        List<String> allowdAccountIds = Collections.emptyList();
        if (!Control.getInstance().getAllocationHolder().isAllowed(ChooserMode.PRIMARY_CHOOSER, allowdAccountIds)) {
            return;
        }
        // The adapter is created and attached to the holder once; later calls only reconfigure its
        // view.
        if (accountChoicer == null) {
            FragmentActivity activity = fragment.getActivity();
            accountChoicer = AccountChooserAdapter.create(activity,
                                                          fragment.accountSelectorLayout(),
                                                          false,
                                                          true,
                                                          Integer.valueOf(ViewUtils.getAttrColor(activity, R.attr.secondary_text)),
                                                          true);
            accountChoicer.attach(accountHolder);
        }
        AccountChoicerView view = accountChoicer.getChoicerView();

        // allocation type mask used for showing and listing allocations
        long allocationType = 130L;
        view.showAllocations(allocationType);
        view.changeAccount(true);
        view.respectPrivacyMode(privacyMode);
        {
            // A selection is pushed only when more than one account qualifies for the mask; a
            // missing or invalid selected account is shown as Account.NONE.
            List<Account> accountsForAlloc = AccountManager.getAccountsForAlloc(allocationType);
            if (accountsForAlloc.size() > 1) {
                Account selectedAccount = Control.getInstance().getSelectedAccount();
                if (selectedAccount == null || !selectedAccount.isValid()) {
                    selectedAccount = Account.NONE;
                }
                view.selectedAccount(selectedAccount);
            }
        }

        view.allocationDisplayMode(ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
        view.allowedAllocIds(allowdAccountIds);
        view.setOnItemSelectedListener(itemSelectedListener);
        // Runs after the listener is installed, so the final matching selection reaches it.
        syncSelectionWithAccount();
    }

    private void syncSelectionWithAccount() {
        AccountChoicerView view = accountChoicer.getChoicerView();
        Account selected = Control.getInstance().getSelectedAccount();
        view.updateAdapter();
        // With no app-wide selected account, only the adapter and its selection state are
        // refreshed.
        if (selected != null) {
            // reset the selection without notifying the listener
            view.setOnItemSelectedListener(null);
            view.setSelected(false);
            view.setSelection(0, false);
            view.setOnItemSelectedListener(itemSelectedListener);

            // select the item matching the currently selected account
            int itemCount = view.getCount();
            // Items are matched with equals against the selected Account and the first match is
            // selected with the listener attached; with no match, position 0 stays selected
            // silently.
            for (int i = 0; i < itemCount; i++) {
                Object item = view.getItemAtPosition(i);
                if (item.equals(selected)) {
                    view.setSelection(i);
                    break;
                }
            }
        }
        view.updateAdapterSelection();
    }

    protected void onResume() {
        if (accountChoicer != null) {
            accountChoicer.resume();
        }
    }

    protected void onPause() {
        if (accountChoicer != null) {
            accountChoicer.pause();
        }
    }

    /**
     * Only the pending adapter and the logic task are torn down here; the chooser adapter receives
     * only pause and resume.
     */
    protected void onDestroy() {
        if (allocationView != null) {
            allocationView.release();
        }
        if (accountChooserLogic != null) {
            accountChooserLogic.cancel();
        }
    }
}
