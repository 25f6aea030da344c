/*
 * Collects a check deposit request: the user picks a target account, types an amount, captures
 * front and back images of the check, and can mark the chosen account as default. The host passes
 * accounts in through createFragment and the argument bundle, pushes images and validation results
 * in through the setters, and receives clicks and the final request through DepositListener. Four
 * small holder classes keep state that outlives the views; each is bound to its widgets in
 * onCreateViewGuarded and unbound in onDestroyView, and their setters only touch widgets while
 * bound. onCreateGuarded must fill the holders before the view is built, because the bind calls
 * read their state.
 */
package atws.activity.ibkey.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.content.res.AppCompatResources;

import utils.AppLog;
import utils.LocaleConfig;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.directdebit.transaction.DdAccount;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IbKeyValidationError;

import java.text.NumberFormat;
import java.text.ParseException;

public class IbKeyCheckDepositFragment extends IbKeyBaseFragment {

    private static final String ACCOUNTS = "IbKeyCheckDepositFragment.accounts";
    private static final String ACCOUNT_DEFAULT = "IbKeyCheckDepositFragment.accountDefault";
    private static final String ACCOUNT_SELECTED  = "IbKeyCheckDepositFragment.accountSelected";
    private static final String CHECK_FRONT_VALIDITY  = "IbKeyCheckDepositFragment.checkFrontValidity";
    private static final String CHECK_BACK_VALIDITY  = "IbKeyCheckDepositFragment.checkBackValidity";

    private final DefaultAccountHolder m_defaultAccount = new DefaultAccountHolder();
    private final DepositLimitHolder m_depositLimit = new DepositLimitHolder();
    private final AccountSelector m_accountSelector = new AccountSelector();
    private final CheckImageHolder m_checkFront = new CheckImageHolder();
    private final CheckImageHolder m_checkBack = new CheckImageHolder();
    /**
     * Parses the amount field in the configured app locale, so grouping and decimal separators
     * follow that locale rather than the device default.
     */
    private final NumberFormat m_numberFormat = NumberFormat.getInstance(LocaleConfig.LOCALE);

    private TextInputLayout m_amountIL;
    private DepositListener m_listener;
    private Button m_submitBtn;

    interface DepositListener {

        void onNamePlateClicked();

        void onBackCheckRequested();

        void onDepositRequested(DdAccount account, double amountValue, String accountId);

        void onCheckResult(DdAccount ddAccount);
    }

    public void setOnIbKeyCheckDepositFragmentListener(DepositListener depositListener) {
        m_listener = depositListener;
    }

    /**
     * Shows the host's amount validation result on the amount input through the base class helper;
     * m_amountIL is only assigned in onCreateViewGuarded.
     */
    public void isAmountValid(IbKeyValidationError errorContainer) {
        setEditTextErrorState(m_amountIL, errorContainer);
    }

    /**
     * Images and validity may arrive while no view is bound; the holder keeps them and applies
     * them on the next bind.
     */
    public void setCheckFront(Bitmap bitmap) {
        m_checkFront.setBitmap(bitmap);
    }

    public void isCheckFrontValid(boolean checkFrontValid) {
        m_checkFront.setValid(checkFrontValid);
    }

    public void setCheckBack(Bitmap bitmap) {
        m_checkBack.setBitmap(bitmap);
    }

    public void isCheckBackValid(boolean checkFrontValid) {
        m_checkBack.setValid(checkFrontValid);
    }

    /**
     * Without a defaultId no ACCOUNT_DEFAULT key is written, so onCreateGuarded's getInt falls
     * back to index 0 and that account starts out as both selected and default.
     */
    public static IbKeyCheckDepositFragment createFragment(DdAccount[] accounts, String defaultId) {
        IbKeyCheckDepositFragment fragment = new IbKeyCheckDepositFragment();
        Bundle srguments = createBundle(0);
        srguments.putParcelableArray(ACCOUNTS, accounts);
        if (defaultId != null && accounts.length > 0) {
            // falls back to the first account when no id matches
            int defaultAccount = accounts.length - 1;
            // Scans backwards and stops at index 0 without testing it, e.g. ids [A,B,C] with
            // defaultId B: 2 (C) then 1 (B) matches, stores 1; with defaultId Z: 2, 1, 0, stores
            // 0.
            while (defaultAccount > 0 && accounts[defaultAccount].getAccountId().equals(defaultId) == false) {
                defaultAccount--;
            }
            srguments.putInt(ACCOUNT_DEFAULT, defaultAccount);
        }
        fragment.setArguments(srguments);
        return fragment;
    }

    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        Parcelable[] parcelables = getArguments().getParcelableArray(ACCOUNTS);
        // getParcelableArray returns a Parcelable[] that cannot be cast to DdAccount[], so the
        // elements are copied into an array of the right runtime type.
        DdAccount[] accounts = (DdAccount[]) DdAccount.CREATOR.newArray(parcelables.length);
        System.arraycopy(parcelables, 0, accounts, 0, parcelables.length);

        // One camera placeholder drawable is shared by both image holders; only the capture and
        // retake labels differ between front and back.
        Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.tws_camera);
        CharSequence emptyLabel = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_FRONT);
        CharSequence retakeLabel = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_FRONT_RETAKE);
        m_checkFront.setPlaceholder(drawable, emptyLabel, retakeLabel);
        emptyLabel = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_BACK);
        retakeLabel = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_BACK_RETAKE);
        m_checkBack.setPlaceholder(drawable, emptyLabel, retakeLabel);
        // First creation: the account chosen in createFragment becomes both the selected account
        // and the default, so the checkbox starts checked.
        if (savedInstanceState == null) {
            int defaultIndex = getArguments().getInt(ACCOUNT_DEFAULT, 0);
            m_defaultAccount.setSelection(defaultIndex, defaultIndex);
            m_depositLimit.setLimit(accounts[defaultIndex].getAlias());
            m_accountSelector.setAccounts(accounts, defaultIndex);
        } else {
            // After recreation the saved default may be -1 (no default), while setAccounts clamps
            // a missing selection of -1 to 0; the spinner is not bound yet, so getSelectedIndex
            // returns that stored value.
            int selected = savedInstanceState.getInt(ACCOUNT_SELECTED, -1);
            m_defaultAccount.setSelection(savedInstanceState.getInt(ACCOUNT_DEFAULT, -1), selected);
            m_accountSelector.setAccounts(accounts, selected);
            m_depositLimit.setLimit(m_accountSelector.getAccount(m_accountSelector.getSelectedIndex()).getAlias());
            // Validity defaults to true when the keys are missing; bitmaps are not part of the
            // saved state and come only through setCheckFront and setCheckBack.
            m_checkFront.setValid(savedInstanceState.getBoolean(CHECK_FRONT_VALIDITY, true));
            m_checkBack.setValid(savedInstanceState.getBoolean(CHECK_BACK_VALIDITY, true));
        }
    }

    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = inflater.inflate(R.layout.ibkey_check_deposit_fragment, container, false);
        CheckBox checkBox = (CheckBox) containerView.findViewById(R.id.defaultCheckbox);
        // The checkbox and limit holders are bound before the account selector, because its bind
        // calls show or hide on the checkbox and its spinner listener updates the limit view.
        m_defaultAccount.bind(checkBox);
        TextView textView = (TextView) containerView.findViewById(R.id.limitButton);
        // Tapping the limit text hands the currently selected account to the host.
        m_depositLimit.bind(textView, new View.OnClickListener() {
            public void onClick(View view) {
                if (m_listener != null) {
                    DdAccount ddAccount = m_accountSelector.getSelectedAccount();
                    m_listener.onCheckResult(ddAccount);
                }
            }
        });
        ViewSwitcher viewSwitcher = (ViewSwitcher) containerView.findViewById(R.id.accountPanel);
        m_accountSelector.bind(viewSwitcher, m_defaultAccount, m_depositLimit);
        m_amountIL = (TextInputLayout) containerView.findViewById(R.id.amountHolder);

        ImageButton frontImageBtn = (ImageButton) containerView.findViewById(R.id.checkFrontImage);
        Button frontBtn = (Button) containerView.findViewById(R.id.checkFrontButton);

        // The image and the text button of each side share one listener, so either one asks the
        // host to capture that side.
        m_checkFront.bind(frontImageBtn, frontBtn, new View.OnClickListener() {
            public void onClick(View view) {
                if (m_listener != null) {
                    m_listener.onNamePlateClicked();
                }
            }
        });

        ImageButton backImageBtn = (ImageButton) containerView.findViewById(R.id.checkBackImage);
        Button backBtn = (Button) containerView.findViewById(R.id.checkBackButton);

        m_checkBack.bind(backImageBtn, backBtn, new View.OnClickListener() {
            public void onClick(View view) {
                if (m_listener != null) {
                    m_listener.onBackCheckRequested();
                }
            }
        });

        m_submitBtn = (Button) containerView.findViewById(R.id.actionButton);
        m_submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSubmitClicked();
            }
        });
        return containerView;
    }

    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saves indices, not accounts: the account array itself is rebuilt from the fragment
        // arguments in onCreateGuarded.
        outState.putInt(ACCOUNT_DEFAULT, m_defaultAccount.getSelectedIndex());
        outState.putInt(ACCOUNT_SELECTED, m_accountSelector.getSelectedIndex());
        outState.putBoolean(CHECK_FRONT_VALIDITY, m_checkFront.isValid());
        outState.putBoolean(CHECK_BACK_VALIDITY, m_checkBack.isValid());
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Only widget references are dropped here; holder state survives so the next
        // onCreateViewGuarded can redraw the widgets.
        m_checkFront.unbind();
        m_checkBack.unbind();
        m_defaultAccount.unbind();
        m_depositLimit.unbind();
        m_accountSelector.unbind();
    }

    protected void onDestroyGuarded() {
        super.onDestroyGuarded();
        // Image and label references are released only when the fragment itself is destroyed, not
        // on every view teardown.
        m_checkFront.release();
        m_checkBack.release();
    }

    private void onSubmitClicked() {
        if (m_listener != null) {
            DdAccount account = m_accountSelector.getSelectedAccount();
            double value;
            try {
                // NumberFormat.parse reads as much of the text as it can from the start, so
                // "12abc" gives 12, while empty or non-numeric text throws and the amount becomes
                // NaN, which the host receives as is.
                value = m_numberFormat.parse(m_amountIL.getEditText().getText().toString()).doubleValue();
            } catch (ParseException pe) {
                AppLog.error(pe.getMessage());
                value = Double.NaN;
            }
            // A negative index means no account is marked default, so null is passed as the id.
            int defaultIndex = m_defaultAccount.getSelectedIndex();
            String defaultAccountId = null;
            if (defaultIndex >= 0) {
                defaultAccountId = m_accountSelector.getAccount(defaultIndex).getAccountId();
            }
            m_listener.onDepositRequested(account, value, defaultAccountId);
        }
    }

    protected int getTitleTextResId() {
        return R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE;
    }

    /**
     * Tracks the account being deposited to: with a spinner bound the spinner is the source of
     * truth, otherwise the stored index or the single fixed account is used.
     */
    private static class AccountSelector {

        private DdAccount[] accountList;
        private DdAccount selectedAccount;
        private int selectedIndex;
        private Spinner spinner;

        void setAccounts(DdAccount[] accounts, int selected) {
            accountList = accounts;
            selectedIndex = Math.max(selected, 0);
        }

        void bind(ViewSwitcher viewSwitcher, final DefaultAccountHolder defaultAccount,
                  final DepositLimitHolder depositLimit) {
            // Several accounts: show the spinner page and the default checkbox; selectedAccount
            // stays null because getSelectedAccount reads the spinner instead.
            if (accountList.length > 1) {
                defaultAccount.show();
                selectedAccount = null;
                viewSwitcher.setDisplayedChild(0);
                spinner = (Spinner) viewSwitcher.getChildAt(0);
                AccountAdapter adapter = new AccountAdapter(viewSwitcher.getContext(), accountList);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView, View view, int selected, long l) {
                        selectedIndex = selected;
                        // Order matters: with account 1 as default and the user picking 2,
                        // setDefaultIndex(2) unchecks the box, and the checkbox listener sees
                        // selectedIndex 1 differ from defaultIndex 2, so the default stays 1
                        // instead of being cleared.
                        defaultAccount.setDefaultIndex(selected);
                        depositLimit.setLimit(getAccount(selected).getAlias());
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                spinner.setAdapter(adapter);
                spinner.setSelection(selectedIndex);
            } else {
                // A single account needs no choice: it is shown as plain text, the checkbox is
                // hidden, and that account is returned directly.
                defaultAccount.hide();
                selectedAccount = accountList[0];
                spinner = null;
                viewSwitcher.setDisplayedChild(1);
                TextView accountView = (TextView) viewSwitcher.getChildAt(1);
                accountView.setText(selectedAccount.getDisplayName());
            }
        }

        void unbind() {
            spinner = null;
        }

        DdAccount getAccount(int index) {
            return accountList[index];
        }

        int getSelectedIndex() {
            // Falls back to the stored index before bind, after unbind, and in the single-account
            // case.
            return spinner != null ? spinner.getSelectedItemPosition() : selectedIndex;
        }

        DdAccount getSelectedAccount() {
            return spinner != null ? (DdAccount) spinner.getSelectedItem() : selectedAccount;
        }
    }

    /**
     * Feeds the account array to the spinner, one text row per account showing its display name;
     * getItem returns the DdAccount that getSelectedAccount casts back.
     */
    private static class AccountAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final DdAccount[] accounts;

        AccountAdapter(Context context, DdAccount[] accounts) {
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            inflater = (LayoutInflater) context.getSystemService("layout_inflater");
            this.accounts = accounts;
        }

        public View getView(int i, View convertView, ViewGroup parent) {
            TextView tv;
            // Recycles the offered row view when there is one; only its text changes between
            // accounts.
            if (convertView != null) {
                tv = (TextView) convertView;
            } else {
                tv = (TextView) inflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
            }
            tv.setText(getAccount(i).getDisplayName());
            return tv;
        }

        public Object getItem(int i) {
            return getAccount(i);
        }

        /**
         * Positions double as item ids.
         */
        public long getItemId(int i) {
            return (long) i;
        }

        public int getCount() {
            return accounts.length;
        }

        public DdAccount getAccount(int index) {
            return accounts[index];
        }
    }

    /**
     * Keeps one side of the check: the captured bitmap, the placeholder image and labels, and a
     * validity flag shown through the image button's activated state; the data outlives the
     * widgets, so bind redraws whatever state it holds.
     */
    private static class CheckImageHolder {

        private Drawable emptyImage;
        private CharSequence emptyLabel;
        private CharSequence retakeLabel;
        private boolean invalid;
        private Bitmap bitmap;
        private ImageButton imageButton;
        private Button actionButton;

        boolean isValid() {
            return !invalid;
        }

        private void showEmptyState() {
            imageButton.setImageDrawable(emptyImage);
            actionButton.setText(emptyLabel);
        }

        private void showBitmapState() {
            imageButton.setImageBitmap(bitmap);
            actionButton.setText(retakeLabel);
        }

        void setPlaceholder(Drawable placeholder, CharSequence label, CharSequence retake) {
            emptyImage = placeholder;
            emptyLabel = label;
            retakeLabel = retake;
        }

        void bind(ImageButton imageBtn, Button actionBtn, View.OnClickListener listener) {
            imageButton = imageBtn;
            // Reapplies the stored validity so a flag set while unbound is not lost.
            imageButton.setActivated(invalid);
            imageButton.setOnClickListener(listener);
            actionButton = actionBtn;
            actionButton.setOnClickListener(listener);
            // The empty state shows the placeholder with the capture label; a stored bitmap is
            // shown with the retake label.
            if (bitmap == null) {
                showEmptyState();
            } else {
                showBitmapState();
            }
        }

        void unbind() {
            imageButton = null;
            actionButton = null;
        }

        void release() {
            emptyImage = null;
            emptyLabel = null;
            retakeLabel = null;
            bitmap = null;
        }

        void setValid(boolean valid) {
            invalid = !valid;
            if (imageButton != null) {
                imageButton.setActivated(invalid);
            }
        }

        void setBitmap(Bitmap image) {
            // Null clears a stored image back to the placeholder; null with nothing stored changes
            // nothing.
            if (image == null) {
                if (bitmap != null) {
                    if (imageButton != null) {
                        showEmptyState();
                    }
                    bitmap = null;
                }
                return;
            }
            bitmap = image;
            // While unbound the bitmap is only kept and gets drawn on the next bind.
            if (imageButton != null) {
                showBitmapState();
            }
        }
    }

    /**
     * Shows the limit link only for accounts that have an alias; the visibility is remembered so
     * binding applies the last value.
     */
    private static class DepositLimitHolder {

        private TextView limitView;
        private int visibility = View.VISIBLE;

        void bind(TextView limitTV, View.OnClickListener listener) {
            limitView = limitTV;
            limitView.setVisibility(visibility);
            limitView.setOnClickListener(listener);
        }

        void unbind() {
            limitView = null;
        }

        void setLimit(String accountAlias) {
            // A null alias hides the link entirely (GONE, so it takes no space).
            visibility = accountAlias == null ? View.GONE : View.VISIBLE;
            if (limitView != null) {
                limitView.setVisibility(visibility);
            }
        }
    }

    /**
     * Two indices drive the checkbox: selectedIndex is the account marked as default (-1 for none)
     * and defaultIndex is the account currently chosen in the selector; the box is checked exactly
     * when they match.
     */
    private static class DefaultAccountHolder {

        private CheckBox checkBox;
        private int visibility = View.VISIBLE;
        private int selectedIndex = -1;
        private int defaultIndex = 0;

        int getSelectedIndex() {
            return selectedIndex;
        }

        void setSelection(int selected, int defaultIdx) {
            selectedIndex = selected;
            defaultIndex = defaultIdx;
        }

        void bind(CheckBox defaultAccountCB) {
            checkBox = defaultAccountCB;
            checkBox.setVisibility(visibility);
            // Example: default 0 and current 0 gives a checked box; after switching to account 2
            // the box shows unchecked until the user checks it, which makes 2 the default.
            checkBox.setChecked(selectedIndex == defaultIndex);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Checking marks the current account as default; unchecking clears the default
                    // only if the current account held it, so unchecks caused by switching
                    // accounts keep the old default.
                    if (checked) {
                        selectedIndex = defaultIndex;
                    } else if (selectedIndex == defaultIndex) {
                        selectedIndex = -1;
                    }
                }
            });
        }

        void unbind() {
            checkBox = null;
        }

        void setDefaultIndex(int defaultIdx) {
            defaultIndex = defaultIdx;
            if (checkBox != null) {
                checkBox.setChecked(selectedIndex == defaultIndex);
            }
        }

        void show() {
            visibility = View.VISIBLE;
            if (checkBox != null) {
                checkBox.setVisibility(visibility);
            }
        }

        void hide() {
            visibility = View.GONE;
            if (checkBox != null) {
                checkBox.setVisibility(visibility);
            }
        }
    }
}
