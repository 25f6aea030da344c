package atws.shared.activity.account;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import atws.shared.R;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.ViewUtils;

/**
 * The account summary above the portfolio table: which fields it shows (the greeks only when the
 * setting asks for them) and whether it is shown at all.
 */
public class AccountDataAdapter {
    private View m_root;
    private AccountChoicerView m_chooser;
    private List<String> m_fields = getAccountFields();

    public AccountDataAdapter(View root, AccountChoicerView chooser) {
        m_root = root;
        m_chooser = chooser;
        showAccountData(isAccountDataShown());
    }

    public static boolean isAccountDataShown() {
        return PersistentSettings.instance.isShowAccountData();
    }

    public static List<String> getAccountFields() {
        List<String> fields = new ArrayList<>();
        fields.add("NET_LIQUIDATION");
        fields.add("EXCESS_LIQUIDITY");
        fields.add("BUYING_POWER");
        if (PersistentSettings.instance.isShowDeltaTheta()) {
            fields.add("DELTA");
            fields.add("THETA");
        }
        return fields;
    }

    public List<String> fields() {
        return m_fields;
    }

    public void showAccountData(boolean show) {
        if (m_root != null) {
            ViewUtils.setVisible(m_root.findViewById(R.id.account_data_container), show);
        }
        refresh();
    }

    public void refreshColumns(boolean refresh) {
        m_fields = getAccountFields();
        if (refresh) {
            refresh();
        }
    }

    public void refresh() {
        if (m_root == null) {
            return;
        }
        View title = m_root.findViewById(R.id.account_data_title);
        Account account = app.control.Control.getInstance().getSelectedAccount();
        if (title instanceof TextView) {
            ((TextView) title).setText(account == null ? "" : account.getDisplayName());
        }
    }

    public void destroy() {
        m_root = null;
        m_chooser = null;
    }
}
