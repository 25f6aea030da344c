/*
 * A spinner-styled chooser that lists the accounts returned by AccountManager.accountsFor for a
 * configured mode and, when tapped, opens an ExpandableAllocationComponent dialog in place of the
 * normal drop-down. updateAdapter rebuilds the adapter only when the account list has changed.
 * updateAdapterSelection then resolves the account to show: the local selection, or else the
 * global one from Control, with a fall back to the first item. It sends that account through
 * m_allocationDialogListener, which is also what the dialog calls, so the spinner position, the
 * registered AccountListeners and m_selectedAccount all update along one path. onResume registers
 * with Control and refreshes; onPause unregisters, drops queued handler work and clears the local
 * selection, so the two calls must be paired.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import account.Account;
import account.AccountChangeListener;
import account.AccountListener;
import account.AccountManager;
import account.AccountSelectionListener;
import atws.shared.R;
import atws.shared.allocation.AllocationDialogListener;
import atws.shared.allocation.ChooserMode;
import atws.shared.allocation.ExpandableAllocationComponent;
import atws.shared.app.AccountInfo;
import atws.shared.util.ViewUtils;
import app.control.Control;
import utils.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * this custom Android View responsible to create allocation selector
 */
public class AccountChoicerView extends AppCompatSpinner {

    /**
     * Null until the first updateAdapter, which replaces it with a new instance whenever the
     * account list differs; adapter() callers such as updateAdapterSelection assume updateAdapter
     * has run.
     */
    private AccountAdapter m_adapter;
    /**
     * Null means the view follows the global account from Control; onPause resets it to null.
     */
    private Account m_selectedAccount;
    /**
     * Starts from the theme's primary text color; readAttributes replaces it when the XML sets
     * text_color.
     */
    private int m_mainColor = ViewUtils.resolveColor(this, R.attr.primary_text);
    private boolean m_boldAppearance;
    private float m_customTextSize;
    /**
     * Passed to switchAccount on fallback and to the dialog through its bundle.
     */
    private boolean m_sendRequest = true;
    private final List<AccountListener> m_accountListenerList = new ArrayList<>();
    /**
     * Filter handed to AccountManager.accountsFor; showAllocations changes it, and the change
     * takes effect on the next accounts() call.
     */
    private long m_showAllocMode = 65L;

    /**
     * Non-null only while a dialog is open; it blocks a second dialog and is cleared on dismiss
     * and on detach.
     */
    private ExpandableAllocationComponent m_expandableAllocationDialog;
    private ChooserMode m_allocationDisplayMode = ChooserMode.PRIMARY_CHOOSER;

    protected static final int ACCOUNT_CHANGED = 1;

    /**
     * Queued when the account set changes; onAccountsChanged and onPause remove it first, so at
     * most one refresh is pending.
     */
    private Runnable UPDATE_RUNNABLE = new Runnable() {
        public void run() {
            updateAdapter();
            AccountChooserAdapter.refresh(AccountChoicerView.this);
        }
    };

    /**
     * When true, the fallback in updateAdapterSelection switches the application's global account;
     * when false, it only changes this view's selection.
     */
    private boolean m_changeAccount = true;
    private boolean m_respectPrivacyMode = true;
    private final AccountStateListener m_accountListener = new AccountStateListener();

    /**
     * An empty list puts no restriction on getAccountIds.
     */
    private List<String> m_allowedAllocIds = new ArrayList<>(1);

    public AccountChoicerView(Context context) {
        super(context);
        init(context, null);
    }

    public AccountChoicerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AccountChoicerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    protected AccountAdapter adapter() {
        return m_adapter;
    }

    protected Account selectedAccount() {
        return m_selectedAccount;
    }

    protected boolean respectPrivacyMode() { return m_respectPrivacyMode;}

    /**
     * The adapter reads the color in getView, so items take the new value when they are next
     * bound; adapters built later get it from m_mainColor.
     */
    public void mainColor(int mainColor) {
        m_mainColor = mainColor;
        if (adapter() != null) {
            adapter().setTextColor(mainColor);
        }
    }

    public void addAccounListener(AccountListener accountListener) {
        m_accountListenerList.add(accountListener);
    }

    public void removeAccounListener(AccountListener accountListener) {
        m_accountListenerList.remove(accountListener);
    }

    public void setBoldAppearance(boolean bold) {
        m_boldAppearance = bold;
        if (adapter() != null) {
            adapter().setBold(bold);
        }
    }

    public void setCustomtextSize(float textSize) {
        m_customTextSize = textSize;
        if (adapter() != null) {
            adapter().setTextSize(textSize);
        }
    }

    public void changeAccount(boolean changeAccount) {
        m_changeAccount = changeAccount;
    }

    void sendRequest(boolean sendRequest) {
        m_sendRequest = sendRequest;
    }

    public void showAllocations(long allocationsMode) {
        m_showAllocMode = allocationsMode;
    }

    public void selectedAccount(Account selectedAccount) {
        m_selectedAccount = selectedAccount;
    }

    public void allocationDisplayMode(ChooserMode allocationDisplayMode) {
        m_allocationDisplayMode = allocationDisplayMode;
    }

    public void allowedAllocIds(List<String> allowedInternalAllocationIds) {
        m_allowedAllocIds = allowedInternalAllocationIds;
    }

    public void respectPrivacyMode(boolean respectPrivacyMode) {
        m_respectPrivacyMode = respectPrivacyMode;
    }

    protected static Control control() {
        return Control.getInstance();
    }

    /**
     * Example: null gives Control's globally selected account, and a non-null account is returned
     * unchanged.
     */
    public static Account getSelectedAccountOrGlobal(Account selectedAccount) {
        return selectedAccount != null ? selectedAccount : control().getSelectedAccount();
    }

    /**
     * Either layout has to contain R.id.custom_combo_text, because getView looks the text view up
     * by that id.
     */
    protected int customComboTextResid() {
        return m_respectPrivacyMode ? R.layout.custom_combo_text_with_privacy : R.layout.custom_combo_text;
    }

    protected void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        setLongClickable(false);
    }

    /**
     * Switches the application's global account to the specified one, if it is allowed
     */
    public static void switchAccount(Account account, boolean sendRequest, Context context) {
        // With no allocation holder there is no allowed check and the switch goes ahead; a
        // disallowed account is only logged, with no switch and no toast.
        Control control = control();
        AccountManager tmp = control.getAllocationHolder();
        if (tmp != null && !tmp.isAllowed(account)) {
            AppLog.warning(String.format("Ignored to switch application to allocation %s since %s isn't allowed", account, account.getDisplayName()));
            return;
        }
        control.selectAccount(account, sendRequest);
        Toast.makeText(context, R.string.SWITCH_ACCOUNT, Toast.LENGTH_SHORT).show();
    }

    public void updateAdapter() {
        List<Account> accounts = accounts();
        // Rebuilds when there is no adapter, when it is empty, when the count differs, or when it
        // lacks any new account. Example: old [A,B,C] and new [A,B,D] rebuild; new [C,A,B] keeps
        // the adapter because only the order changed.
        if (m_adapter == null
                || m_adapter.getCount() == 0
                || m_adapter.getCount() != accounts.size()
                || !m_adapter.getAccounts().containsAll(accounts)) {
            m_adapter = new AccountAdapter(
                    getContext(),
                    customComboTextResid(),
                    R.id.custom_combo_text,
                    accounts,
                    m_mainColor,
                    m_customTextSize,
                    m_boldAppearance);
            m_adapter.setDropDownViewResource(R.layout.drop_down_with_extra_text_item);
            setAdapter(m_adapter);
        }
        // Drops selection moves queued against the previous state; updateAdapterSelection queues a
        // fresh one if the spinner has to move.
        m_accountListener.handler.removeMessages(ACCOUNT_CHANGED);
        updateAdapterSelection();
    }

    public void updateAdapterSelection() {
        Account selectedAccount = getSelectedAccountOrGlobal(m_selectedAccount);

        //we should check that selected account is within the list,
        //otherwise select first element and notify about this event
        if (m_selectedAccount == null && adapter().getCount() > 0 && adapter().getPosition(selectedAccount) < 0) {
            Account defaultNewSelectedAccount = adapter().getItem(0);
            if (m_changeAccount) {
                switchAccount(defaultNewSelectedAccount, m_sendRequest, getContext());
            } else {
                selectedAccount(defaultNewSelectedAccount);
            }
            AppLog.info(String.format("AccountChoicerView.updateAdapter: application global account %s is out of range " +
                    "for displaying screen, switching to %s", selectedAccount, defaultNewSelectedAccount), true);
            selectedAccount = defaultNewSelectedAccount;
        }
        // onAccountSelected stores the account in m_selectedAccount, so later calls see a local
        // selection and skip the fallback until onPause clears it.
        m_allocationDialogListener.onAccountSelected(selectedAccount);
    }

    protected List<Account> accounts() {
        return AccountManager.accountsFor(m_showAllocMode);
    }

    /**
     * Consumes every touch event; only ACTION_UP on an enabled view reaches performClick, so the
     * spinner's built-in drop-down never opens from touch.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Any performClick call, touch or otherwise, shows the allocation dialog instead of the
        // spinner popup.
        showAllocationDialog();
        return true;
    }

    /**
     * show allocation selection dialog
     */
    protected void showAllocationDialog() {
        if (m_expandableAllocationDialog != null) {
            return;
        }
        m_expandableAllocationDialog = new ExpandableAllocationComponent(
                getContext(),
                createAllocationDialogBundle(),
                m_allocationDialogListener);

        m_expandableAllocationDialog.show();
        // Clearing the field on dismiss lets the next tap open a new dialog.
        m_expandableAllocationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                m_expandableAllocationDialog = null;
            }
        });
        setDialogPosition(m_expandableAllocationDialog);
    }

    private void setDialogPosition(ExpandableAllocationComponent dialog) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        WindowManager.LayoutParams newParams = new WindowManager.LayoutParams();
        newParams.copyFrom(attributes);
        // Anchors the dialog's top one view height above this view's screen top. Example: view top
        // 400px and height 48px give y = 352.
        newParams.y = location[1] - getHeight();
        newParams.gravity = Gravity.TOP;
        window.setAttributes(newParams);
    }

    protected Bundle createAllocationDialogBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ExpandableAllocationComponent.SEND_REQUEST, m_sendRequest);
        bundle.putBoolean(ExpandableAllocationComponent.CHANGE_ACCOUNT, m_changeAccount);
        // The display mode travels as the enum constant's name under a literal key.
        bundle.putString("expandable_allocation_display_mode", m_allocationDisplayMode.name());
        // The dialog receives a selected account id only when there is a local selection.
        if (m_selectedAccount != null) {
            bundle.putString(ExpandableAllocationComponent.SELECTED_ACCOUNT, m_selectedAccount.getId());
        }
        bundle.putBoolean(ExpandableAllocationComponent.RESPECT_PRIVACY_MODE, m_respectPrivacyMode);
        return bundle;
    }

    /**
     * Used both as the dialog's callback and by updateAdapterSelection, so programmatic and user
     * selections go through the same steps.
     */
    protected final AllocationDialogListener m_allocationDialogListener = new AllocationDialogListener() {
        @Override
        public void onAccountSelected(Account account) {
            // The spinner and the external listeners are notified before m_selectedAccount is
            // updated, so during these callbacks selectedAccount() still returns the previous
            // value.
            m_accountListener.accountSelected(account);
            for (AccountListener listener : m_accountListenerList) {
                listener.accountSelected(account);
            }
            selectedAccount(account);
        }

        @Override
        public void onClosed() {
        }

        @Override
        public List<String> getAccountIds() {
            final List<String> ids = new ArrayList<>();
            for (Account account : accounts()) {
                String accountId = account.getId();
                // Example: accounts [A,B,C] with allowed [B] give [B]; with allowed empty they
                // give [A,B,C].
                if (AppLog.isEmpty(m_allowedAllocIds) || m_allowedAllocIds.contains(accountId)) {
                    ids.add(accountId);
                }
            }
            return ids;
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the dialog with the view so that it does not outlive its anchor.
        if (m_expandableAllocationDialog != null) {
            m_expandableAllocationDialog.dismiss();
            m_expandableAllocationDialog = null;
        }
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AccountChoicerView, 0, 0);
        try {
            m_mainColor = attributes.getColor(R.styleable.AccountChoicerView_text_color, m_mainColor);
            // The size is read as an int and stored as a float; 0 means unset, and getView then
            // keeps the layout's size.
            m_customTextSize = attributes.getInt(R.styleable.AccountChoicerView_text_size, 0);
            m_boldAppearance = attributes.getBoolean(R.styleable.AccountChoicerView_bold, false);
        } catch (Exception e) {
            // On failure the fields keep whatever was read before the exception.
            AppLog.error(e);
        } finally {
            attributes.recycle();
        }
    }

    public void onPause()
    {
        control().removeAccountListener(m_accountListener);
        m_accountListener.handler.removeCallbacks(UPDATE_RUNNABLE);
        m_accountListener.handler.removeMessages(ACCOUNT_CHANGED);
        // Clearing the local selection makes the next onResume follow the global account again.
        selectedAccount(null);
    }

    public void onResume()
    {
        // Registers first, then refreshes at once from the current account list.
        control().addAccountListener(m_accountListener);
        updateAdapter();
    }

    /**
     * Registered with Control between onResume and onPause, and also called directly by
     * onAccountSelected to move the spinner.
     */
    protected class AccountStateListener implements AccountSelectionListener, AccountChangeListener {
        private final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // The upper bound is checked when the message is handled, because the adapter can
                // be replaced between posting and handling.
                if (msg.what == ACCOUNT_CHANGED && msg.arg1 < getAdapter().getCount()) {
                    setSelection(msg.arg1);
                }
            }
        };

        public void accountSelected(Account account) {
            // Posts nothing when the spinner already shows this account.
            if (!AppLog.equal(getSelectedItem(), account)) {
                Message currentMessage = new Message();
                currentMessage.what = ACCOUNT_CHANGED;
                // The position is looked up in the adapter present at posting time.
                currentMessage.arg1 = ((ArrayAdapter)getAdapter()).getPosition(account);
                handler.sendMessage(currentMessage);
            }
        }

        @Override
        public void onAccountsChanged() {
            // Cancels any queued refresh so that a burst of changes leads to a single update.
            handler.removeCallbacks(UPDATE_RUNNABLE);
            // refresh right away if the global account is listed, otherwise after a delay
            if (accounts().contains(control().getSelectedAccount())) {
                AccountInfo.post(UPDATE_RUNNABLE);
            } else {
                handler.postDelayed(UPDATE_RUNNABLE, 1500);
            }
        }

        /**
         * The updated account is not inspected; the whole adapter is rechecked through
         * updateAdapter.
         */
        public void onAccountUpdated( final Account acc ) {
            AccountInfo.post(new Runnable() {public void run() { updateAdapter(); }});
        }
    }

    /**
     * Adapter which applies text color, text size and boldness to every item
     */
    protected static class AccountAdapter extends ArrayAdapter<Account> {

        /**
         * A private copy of the list, used by updateAdapter's containsAll comparison.
         */
        private final List<Account> accounts;
        private int color;
        private float textSize;
        private boolean bold;
        private final AccountItemBinder binder;

        /**
         * These setters only change fields that getView reads; they do not notify the adapter.
         */
        public void setTextColor(int color) {
            this.color = color;
        }

        public void setTextSize(float textSize) {
            this.textSize = textSize;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public List<Account> getAccounts() {
            return accounts;
        }

        public AccountAdapter(Context context, int resource, int textViewResourceId, List<Account> AccountAdapter, int color, float textSize, boolean bold) {
            super(context, resource, textViewResourceId, AccountAdapter);
            accounts = new ArrayList<>(AccountAdapter);
            this.color = color;
            this.textSize = textSize;
            this.bold = bold;
            this.binder = new AccountItemBinder(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            // Drop-down rows are styled by the binder, not by the color, size or bold settings.
            binder.bind(view, getItem(position));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Account account = getItem(position);
            TextView textView = (TextView) view.findViewById(R.id.custom_combo_text);
            // The all-accounts string is used only outside read-only access; otherwise the label
            // is shown, or empty text for a null item.
            if (!control().getReadOnlyState().isReadOnlyAccess() && account != null && account.isAllAccounts()) {
                textView.setText(R.string.ALL_ACCOUNTS);
            } else {
                textView.setText(account != null ? account.getLabel() : "");
            }
            if (textView instanceof PrivacyModeTextView) {
                PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) textView, account);
            }
            textView.setTextColor(color);
            // The size is in pixels; a value of 0 or less leaves the layout's text size.
            if (textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            if (bold) {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            }
            return view;
        }
    }
}
