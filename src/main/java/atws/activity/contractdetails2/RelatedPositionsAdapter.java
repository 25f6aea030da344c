package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.app.R;
import atws.shared.ui.table.TableAdapter;

/**
 * The positions in contracts related to the shown one (its underlying, its derivatives): one row
 * each, the contract and the position.
 */
public class RelatedPositionsAdapter extends TableAdapter {
    private final Activity m_activity;
    private final List<String[]> m_rows = new ArrayList<>();

    public RelatedPositionsAdapter(Activity activity) {
        m_activity = activity;
    }

    /** The positions: each row the contract's description and the position's size. */
    public void setRows(List<String[]> rows) {
        m_rows.clear();
        m_rows.addAll(rows);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_rows.size();
    }

    @Override
    public String[] getItem(int position) {
        return m_rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(m_activity).inflate(R.layout.contract_details_panel_row, parent, false);
        ((TextView) row.findViewById(R.id.label)).setText(getItem(position)[0]);
        ((TextView) row.findViewById(R.id.value)).setText(getItem(position)[1]);
        return row;
    }
}
