/*
 * Shows a RecyclerView of account groups built from GroupNode.groups, pruned to the ids the
 * listener offers, with the account named in the args marked as selected. Tapping a child can
 * switch the app's account, then reports the account to the listener and dismisses; every
 * dismissal then calls onClosed. The args Bundle carries the selected id and three flags, and any
 * missing key reads as null or false.
 */
package atws.shared.allocation;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import atws.shared.R;
import atws.shared.ui.component.AccountChoicerView;

/**
 * The dialog that lists the accounts and allocations a chooser offers, by group in an expandable
 * list (ExpandableAllocationListAdapter); the one tapped becomes the app's account (when the chooser
 * changes it), is reported to the listener and the dialog closes. The selected one is marked.
 */
public class ExpandableAllocationComponent extends AppCompatDialog {
    /**
     * When true, switchAccount is asked to send a request; it is read only when CHANGE_ACCOUNT is
     * also true.
     */
    public static final String SEND_REQUEST = "atws.allocation.send_request";
    public static final String CHANGE_ACCOUNT = "atws.allocation.change_account";
    public static final String SELECTED_ACCOUNT = "atws.allocation.selected_account";
    public static final String RESPECT_PRIVACY_MODE = "atws.allocation.respect_privacy_mode";

    private final AllocationDialogListener m_listener;
    private final String m_selectedId;
    private final boolean m_privacyMode;
    private final boolean m_changeAccount;
    private final boolean m_sendRequest;
    private ExpandableAllocationListAdapter m_adapter;

    public ExpandableAllocationComponent(Context context, Bundle args, AllocationDialogListener listener) {
        super(context);
        m_listener = listener;
        // Without args nothing is preselected and all three flags are false.
        m_selectedId = args == null ? null : args.getString(SELECTED_ACCOUNT);
        m_privacyMode = args != null && args.getBoolean(RESPECT_PRIVACY_MODE);
        m_changeAccount = args != null && args.getBoolean(CHANGE_ACCOUNT);
        m_sendRequest = args != null && args.getBoolean(SEND_REQUEST);
        setCanceledOnTouchOutside(true);
    }

    /** The groups of the accounts the chooser offers. */
    private List<GroupNode> groups() {
        // A child survives only if its account id is in this list, and a section left empty is
        // then dropped; for example, with ids [A] and a groups section holding only B, that
        // section disappears.
        List<String> ids = m_listener.getAccountIds();
        // An empty list of names means no section starts expanded from saved state.
        List<GroupNode> groups = GroupNode.groups(new ArrayList<String>());
        for (GroupNode group : groups) {
            group.getChildren().removeIf(n -> !ids.contains(((ChildNode) n).getAccount().getId()));
        }
        groups.removeIf(g -> g.getChildren().isEmpty());
        return groups;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The data-change callback posts the rebuild onto the list, so groups() is recomputed and
        // swapped in after the current pass rather than during it.
        m_adapter = new ExpandableAllocationListAdapter(getContext(), groups(), AccountManager.findAccount(m_selectedId),
                () -> list.post(() -> m_adapter.replaceItems(groups())), new ArrayList<String>(), m_privacyMode);
        m_adapter.expandGroupWithSelection(0);
        m_adapter.setChildSelectionListener(child -> {
            // The account is switched only when CHANGE_ACCOUNT was set in the args.
            if (m_changeAccount) {
                AccountChoicerView.switchAccount(child.getAccount(), m_sendRequest, getContext());
            }
            // The listener hears the selection before dismiss() reports onClosed.
            m_listener.onAccountSelected(child.getAccount());
            dismiss();
        });
        m_adapter.registerDataListener();
        list.setAdapter(m_adapter);
        setContentView(list);
        setTitle(R.string.ACCOUNT);
    }

    @Override
    public void dismiss() {
        // This also runs on a tap outside, because cancelling a dialog dismisses it, so the
        // listener always learns that the dialog closed.
        super.dismiss();
        m_listener.onClosed();
    }
}
