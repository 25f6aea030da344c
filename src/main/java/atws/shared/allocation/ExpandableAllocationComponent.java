package atws.shared.allocation;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import account.AccountManager;
import atws.shared.R;
import atws.shared.ui.component.AccountChoicerView;

/**
 * The dialog that lists the accounts and allocations a chooser offers; the one tapped becomes the
 * app's account when the chooser changes it, is reported to the listener and the dialog closes.
 * The selected one is checked.
 */
public class ExpandableAllocationComponent extends AppCompatDialog {
    public static final String SEND_REQUEST = "atws.allocation.send_request";
    public static final String CHANGE_ACCOUNT = "atws.allocation.change_account";
    public static final String SELECTED_ACCOUNT = "atws.allocation.selected_account";
    public static final String RESPECT_PRIVACY_MODE = "atws.allocation.respect_privacy_mode";

    private final AllocationDialogListener m_listener;
    private final List<Account> m_accounts = new ArrayList<>();
    private final String m_selectedId;
    private final boolean m_changeAccount;
    private final boolean m_sendRequest;

    public ExpandableAllocationComponent(Context context, Bundle args, AllocationDialogListener listener) {
        super(context);
        m_listener = listener;
        m_selectedId = args == null ? null : args.getString(SELECTED_ACCOUNT);
        m_changeAccount = args != null && args.getBoolean(CHANGE_ACCOUNT);
        m_sendRequest = args != null && args.getBoolean(SEND_REQUEST);
        for (String id : listener.getAccountIds()) {
            Account account = AccountManager.findAccount(id);
            if (account != null) {
                m_accounts.add(account);
            }
        }
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(getContext());
        List<String> names = new ArrayList<>();
        int selected = -1;
        for (int i = 0; i < m_accounts.size(); i++) {
            Account account = m_accounts.get(i);
            names.add(account.getDisplayName());
            if (account.getId().equals(m_selectedId)) {
                selected = i;
            }
        }
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, names));
        if (selected >= 0) {
            list.setItemChecked(selected, true);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (m_changeAccount) {
                AccountChoicerView.switchAccount(m_accounts.get(position), m_sendRequest, getContext());
            }
            m_listener.onAccountSelected(m_accounts.get(position));
            dismiss();
        });
        setContentView(list);
        setTitle(R.string.ACCOUNT);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        m_listener.onClosed();
    }
}
