/*
 * Feeds a RecyclerView with one row per DdAccount, followed by a single footer row, so the item
 * count is the account count plus one. Each account row shows the account's display name and a
 * switch set from whether direct debit is allowed. Flipping the switch is turned into a click on
 * the row view, so it reaches the same click handling as a tap on the row. setAccounts can replace
 * the whole account list at any time, and it redraws every row.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import atws.app.R;
import atws.directdebit.transaction.DdAccount;
import atws.shared.ui.BaseListAdapter;
import atws.shared.ui.SelectionAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AccountAdapter extends BaseListAdapter {

    private final LayoutInflater inflater;
    /**
     * Not copied. The adapter reads whatever list it was given, and the array constructor and
     * setAccounts(DdAccount[]) wrap the caller's array with Arrays.asList, which stays backed by
     * that array.
     */
    private List<DdAccount> accounts;

    public AccountAdapter(Context context) {
        this(context, Collections.<DdAccount>emptyList());
    }

    public AccountAdapter(Context context, DdAccount[] accounts) {
        this(context, Arrays.asList(accounts));
    }

    public AccountAdapter(Context context, List<DdAccount> accounts) {
        super(0, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accounts = accounts;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer. An empty list still yields one item: the footer at
        // position 0.
        return accounts.size() + 1;
    }

    @Override
    protected Object getItemData(int position) {
        return getAccount(position);
    }

    protected DdAccount getAccount(int position) {
        // The position equal to the list size is the footer and yields null. With 3 accounts,
        // positions 0-2 give accounts and position 3 gives null.
        return (accounts.size() == position) ? null : accounts.get(position);
    }

    public int indexOfAccount(DdAccount account) {
        // Matches by equals and returns -1 when the account is not in the list.
        return accounts.indexOf(account);
    }

    @Override
    public int positionOf(Object data) {
        // Data that is not a DdAccount throws ClassCastException. Null is looked up as is.
        return indexOfAccount((DdAccount) data);
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks the footer after the last account.
        return (accounts.size() == position) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new AccountViewHolder(parent, inflater, this);

            case 1:
                return new FooterViewHolder(parent, inflater, this);
        }
        // Only reached for a view type other than the 0 and 1 that getItemViewType produces.
        throw new IllegalArgumentException("IbKeyDdAccountAdapter.onCreateViewHolder() is called with an unknown viewType = " + viewType);
    }

    public void setAccounts(DdAccount[] array) {
        setAccounts(Arrays.asList(array));
    }

    public void setAccounts(List<DdAccount> accounts) {
        this.accounts = accounts;
        // Rebinds every row, including the footer, because no narrower change is reported.
        notifyDataSetChanged();
    }


    public static class AccountViewHolder extends BaseViewHolder {

        private final TextView titleView;
        private final SwitchCompat enrollSwitch;
        /**
         * A single listener instance is shared by every bind, so it can be detached and reattached
         * around programmatic updates.
         */
        private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Forward the switch change as a click on the item.
                itemView.performClick();
            }
        };

        public AccountViewHolder(ViewGroup parent, LayoutInflater inflater, SelectionAdapter owner) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_account_config, parent,
                false), owner);
            titleView = itemView.findViewById(R.id.titleTextView);
            enrollSwitch = itemView.findViewById(R.id.enrollSwitch);
            enrollSwitch.setOnCheckedChangeListener(checkedListener);
        }

        @Override
        public void bind(Object data) {
            bind((DdAccount) data);
        }

        public void bind(DdAccount account) {
            titleView.setText(account.getDisplayName());

            // Detaching first keeps setChecked from firing the listener. Otherwise rebinding a
            // recycled row would report a click on it.
            enrollSwitch.setOnCheckedChangeListener(null);
            enrollSwitch.setChecked(account.isDirectDebitAllowed());
            enrollSwitch.setOnCheckedChangeListener(checkedListener);
        }
    }

    public static class FooterViewHolder extends BaseViewHolder {

        public FooterViewHolder(ViewGroup parent, LayoutInflater inflater, SelectionAdapter owner) {
            super(inflater.inflate(R.layout.ibkey_directdebit_recyclerview_footer, parent, false),
                owner);
        }

        @Override
        public void bind(Object data) {
            // Data at the footer position is null, so the cast yields null and the empty bind
            // ignores it.
            bind((DdAccount) data);
        }

        public void bind(DdAccount account) {
            // Empty
        }
    }
}
