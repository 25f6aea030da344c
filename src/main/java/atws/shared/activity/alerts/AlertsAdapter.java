/*
 * Feeds a list with the alerts table's rows, read from the table on every call, and registers with
 * the table so that each change it reports redraws the list. Each row uses the platform's two-line
 * item: the alert's name above, and below it the order's description and status joined by a middle
 * dot.
 */
package atws.shared.activity.alerts;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import model.orders.alerts.AlertRow;
import model.orders.alerts.AlertTableModel;

/**
 * The alerts list's rows: each alert's name, then its conditions and status.
 */
public class AlertsAdapter extends BaseAdapter {
    private final Activity m_activity;
    private final AlertsTable m_table;

    public AlertsAdapter(Activity activity, AlertsTable table) {
        m_activity = activity;
        m_table = table;
        // Registered once, at construction; a null table fails here rather than later.
        table.addListener(this::notifyDataSetChanged);
    }

    public AlertsTable getAlertTable() {
        return m_table;
    }

    public AlertTableModel getTableModel() {
        return m_table.getModel();
    }

    @Override
    public int getCount() {
        return m_table.getRows().size();
    }

    @Override
    public Object getItem(int position) {
        // The position must be below getCount, as the list view guarantees.
        return m_table.getRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The built-in two-line layout gives both text views, so the casts below hold.
        View view = convertView != null ? convertView : LayoutInflater.from(m_activity).inflate(android.R.layout.simple_list_item_2, parent, false);
        AlertRow row = (AlertRow) getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(row.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(row.getOrder().getDescription() + " \u00B7 " + row.getOrder().getStatus());
        return view;
    }
}
