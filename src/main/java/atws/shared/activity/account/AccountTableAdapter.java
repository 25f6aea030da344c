/*
 * Lists the page context's name/value lines, one row each, and tracks the page's columns and
 * whether the table is single- or multi-column. The page context supplies both the values and the
 * selected account. The config holds the multi-column flag: setColumns and toggleColumn write it,
 * and showColumns reads it to pick the switcher's child. deactivate makes the list report zero
 * rows until resetSelection or rebind turns it back on. A pending adapter exists only when the
 * root view contains the pending text view, and release drops it.
 */
package atws.shared.activity.account;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import atws.shared.ui.table.TableModelAdapter;
import utils.SplitResult;

/**
 * The table of one account page: a name and value line per account value of the page's data type.
 */
public class AccountTableAdapter extends BaseAdapter implements TableModelAdapter {
    private final Activity m_activity;
    private final AccountPageContext m_context;
    private final AccountTableConfig m_config;
    private final int m_rowLayout;
    private PendingAccountAdapter m_pendingAdapter;
    private List<String> m_columns = new ArrayList<>();
    private ViewSwitcher m_switcher;
    private boolean m_active = true;

    public AccountTableAdapter(Activity activity, View rootView, AccountPageContext context, AccountTableConfig config, int rowLayout) {
        m_activity = activity;
        // A null context is replaced by a fresh one, so later calls need no null check; its value
        // list stays empty until onData fills it.
        m_context = context != null ? context : new AccountPageContext();
        m_config = config;
        m_rowLayout = rowLayout;
        View pending = rootView == null ? null : rootView.findViewById(R.id.account_pending_text);
        // With no root view, or no pending text in it, the field stays null, and getPendingAdapter
        // returns null to callers.
        m_pendingAdapter = pending == null ? null : new PendingAccountAdapter(pending, m_context);
    }

    public AccountPageContext getPageContext() {
        return m_context;
    }

    public PendingAccountAdapter getPendingAdapter() {
        return m_pendingAdapter;
    }

    @Override
    public int getCount() {
        // While inactive the list reports no rows, so nothing is drawn even though the context's
        // values are kept.
        return m_active ? m_context.getValues().size() : 0;
    }

    @Override
    public String[] getItem(int position) {
        return m_context.getValues().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(m_activity).inflate(m_rowLayout, parent, false);
        // Short lines do not throw: {"Cash"} shows "Cash" and an empty value, and an empty array
        // leaves both texts empty.
        String[] line = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView value = (TextView) view.findViewById(R.id.value);
        if (name != null) {
            name.setText(line.length > 0 ? line[0] : "");
        }
        if (value != null) {
            value.setText(line.length > 1 ? line[1] : "");
        }
        return view;
    }

    /**
     * Only the switcher is kept; the container and single view are ignored, and the switcher is
     * set to the config's current layout right away.
     */
    public void bindColumnSwitcher(ViewSwitcher switcher, LinearLayout multiColumnContainer, View singleColumnView) {
        m_switcher = switcher;
        showColumns();
    }

    public void toggleColumn() {
        m_config.setMultiColumn(!m_config.isMultiColumn());
        showColumns();
    }

    private void showColumns() {
        // Child 0 is the single-column view and child 1 the multi-column one; a switcher with
        // fewer than two children is left alone.
        if (m_switcher != null && m_switcher.getChildCount() > 1) {
            m_switcher.setDisplayedChild(m_config.isMultiColumn() ? 1 : 0);
        }
    }

    public List<String> getColumns() {
        return m_columns;
    }

    public void setColumns(List<String> columns) {
        if (columns != null) {
            m_columns = new ArrayList<>(columns);
            // Two or more columns mean multi-column, e.g. ["Cash", "U1"] sets true; a null list
            // changes nothing, not even the columns.
            m_config.setMultiColumn(columns.size() > 1);
            showColumns();
        }
    }

    public void updateColumns() {
        // Rebuilt from scratch: the data type's name, then the selected account id only in
        // multi-column mode.
        m_columns = new ArrayList<>();
        m_columns.add(m_context.getDataType().getName());
        if (m_config.isMultiColumn()) {
            m_columns.add(m_context.getSelectedAccountId());
        }
    }

    @Override
    public void notifyColumnsChanged() {
        notifyDataSetChanged();
    }

    public int getSelectedAccountIndex() {
        SplitResult accounts = m_context.getAccounts();
        String selected = m_context.getSelectedAccountId();
        for (int i = 0; i < accounts.size(); i++) {
            // Compared ignoring case; a null selection matches nothing, so the result is -1.
            if (accounts.getItem(i).equalsIgnoreCase(selected)) {
                return i;
            }
        }
        return -1;
    }

    public void selectAccount(String accountId) {
        // Makes it the app's chosen account; the new values arrive later through the context, so
        // this notify only redraws the old ones.
        m_context.setSelectedAccountId(accountId);
        notifyDataSetChanged();
    }

    public void resetSelection() {
        m_active = true;
        notifyDataSetChanged();
    }

    public void deactivate() {
        m_active = false;
        notifyDataSetChanged();
    }

    @Override
    public void rebind() {
        m_active = true;
        notifyDataSetChanged();
    }

    public void release() {
        if (m_pendingAdapter != null) {
            m_pendingAdapter.release();
            // Nulling the field makes a second release a no-op.
            m_pendingAdapter = null;
        }
    }
}
