/*
 * Lists the user's direct debit accounts with an AccountAdapter and reports a tapped account to a
 * ConfigListener, with the tapped view as anchor. Accounts supplied before attach seed the
 * adapter. Accounts supplied later replace its list.
 */
package atws.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.directdebit.transaction.DdAccount;
import atws.shared.ui.SelectionAdapter;

/**
 * IBKEY Direct Debit settings screen.
 */
public class IbKeyDdConfigFragment extends IbKeyBaseFragment {

    private DdAccount[] m_accounts;
    private AccountAdapter m_accountAdapter;
    private ConfigListener m_listener;

    public void setOnIbKeyDirectDebitConfigFragmentListener(ConfigListener listener) {
        m_listener = listener;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Built once per fragment instance. Later attaches keep the existing adapter and its list.
        if (m_accountAdapter == null) {
            m_accountAdapter = (m_accounts != null) ?
                new AccountAdapter(context, m_accounts) :
                new AccountAdapter(context);

            m_accountAdapter.setItemClickListener(new SelectionAdapter.ItemClickListener<DdAccount>() {
                @Override
                public void onItemClick(SelectionAdapter selectionAdapter, DdAccount data, View view) {
                    // The footer row carries null data, so taps on it never reach the listener.
                    if (m_listener != null && data != null) {
                        m_listener.onAccountClick(data, view);
                    }
                }
            });
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ibkey_directdebit_config_fragment, container, false);
        RecyclerView rv = v.findViewById(R.id.accountRecyclerView);
        rv.setHasFixedSize(true); // optimization

        LinearLayoutManager llm = new LinearLayoutManager(rv.getContext(), RecyclerView.VERTICAL, false);
        rv.setLayoutManager(llm);
        // onAttach runs before view creation, so the adapter exists here.
        rv.setAdapter(m_accountAdapter);
        rv.addItemDecoration(new DividerItemDecoration(container.getContext(), llm.getOrientation()));

        return v;
    }

    /**
     * The accounts are always stored, so an adapter created later in onAttach starts with them. An
     * adapter that already exists is updated and redrawn at once.
     */
    public void setAccounts(DdAccount[] accounts) {
        m_accounts = accounts;
        if (m_accountAdapter != null) {
            m_accountAdapter.setAccounts(m_accounts);
        }
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.IBKEY_DIRECTDEBIT_CONFIG_TITLE;
    }

    interface ConfigListener {
        void onAccountClick(DdAccount account, View anchor);
    }
}
