package atws.ui.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

/**
 * A page listing rows of its subscription's table (a title line and a detail line each). The subscription binds
 * the table to it while it is shown (bindTable) and unbinds it when it goes (unbindTable).
 */
public abstract class TableListFragment<T extends BaseSubscription<?>> extends BaseFragment<T> {
    private ArrayAdapter<String[]> m_adapter;
    private TextView m_empty;

    public abstract void bindTable();

    public abstract void unbindTable();

    /** A tap on the row. */
    protected void onRowClick(int position) {
    }

    @Override
    protected void onCreateGuarded(Bundle bundle) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.table_list, container, false);
        ListView list = (ListView) view.findViewById(R.id.list_view);
        m_adapter = new ArrayAdapter<String[]>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<String[]>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                String[] item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item[0]);
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.length > 1 ? item[1] : "");
                return row;
            }
        };
        list.setAdapter(m_adapter);
        list.setOnItemClickListener((parent, v, position, id) -> onRowClick(position));
        m_empty = (TextView) view.findViewById(R.id.list_empty);
        list.setEmptyView(m_empty);
        return view;
    }

    /** Shows the rows, and the text when there are none. */
    protected void setRows(final List<String[]> rows, final String emptyText) {
        BaseSubscription.postToUi(() -> {
            if (m_adapter != null) {
                m_adapter.clear();
                m_adapter.addAll(rows);
                m_empty.setText(emptyText);
            }
        });
    }
}
