package atws.shared.activity.account;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.util.ViewUtils;

/**
 * The account summary above the portfolio table: the chosen account (its chooser) and the values of
 * its fields (the greeks only when the setting asks for them), and whether it is shown at all.
 */
public class AccountDataAdapter {
    private View m_root;
    private AccountChoicerView m_chooser;
    private List<String> m_fields = getAccountFields();
    private List<String[]> m_values = new ArrayList<>();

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

    /** The chosen account's values of the fields (name and value, as the server names them): the row shows them. */
    public void setValues(List<String[]> values) {
        m_values = values;
        refresh();
    }

    /** The row shows the values; its chooser shows the account. */
    public void refresh() {
        if (m_root == null) {
            return;
        }
        View view = m_root.findViewById(R.id.account_data_values);
        StringBuilder text = new StringBuilder();
        for (String[] value : m_values) {
            text.append(text.length() > 0 ? "   " : "").append(value[0]).append(' ').append(value[1]);
        }
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /** The row's chooser follows the chosen account while the screen shows. */
    public void resume() {
        if (m_chooser != null) {
            m_chooser.onResume();
        }
    }

    public void pause() {
        if (m_chooser != null) {
            m_chooser.onPause();
        }
    }

    public void destroy() {
        m_root = null;
        m_chooser = null;
    }
}
