package atws.shared.activity.account;

import android.view.View;
import android.widget.TextView;

import account.Account;
import atws.shared.ui.component.AccountChoicerView;
import data.account.type.DataType;

/**
 * Shows, in a partial view, which account's values are being loaded and of which kind.
 */
public class PendingAccountAdapter {
    private View m_view;
    private Account m_account;
    private DataType m_dataType;

    public PendingAccountAdapter(View view, AccountPageContext context) {
        m_view = view;
        m_dataType = context == null ? null : context.getDataType();
    }

    /** The pending view under the chooser, which shows the account itself. */
    public static PendingAccountAdapter create(View view, AccountChoicerView chooser) {
        return new PendingAccountAdapter(view, null);
    }

    public void setAccount(Account account) {
        m_account = account;
        show();
    }

    public void update(DataType dataType, boolean showAnimation) {
        m_dataType = dataType;
        show();
    }

    private void show() {
        if (m_view instanceof TextView) {
            String account = m_account == null ? "" : m_account.getDisplayName();
            ((TextView) m_view).setText(m_dataType == null ? account : account + " " + m_dataType.getName());
        }
        onRefresh();
    }

    /** The panel was shown again. */
    protected void onRefresh() {
    }

    public void release() {
        m_view = null;
        m_account = null;
    }
}
