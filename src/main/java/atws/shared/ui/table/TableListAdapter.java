package atws.shared.ui.table;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import atws.shared.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import data.rows.OrderRowModel;

/**
 * A ListView adapter that shows its rows through table columns: each row view gets one cell per
 * column (a column with a layout of its own puts its cell into the row's cell container).
 * Refreshes asked for while the list scrolls are held until it stops.
 */
public class TableListAdapter<T extends OrderRowModel> extends BaseAdapter implements TableAdapterBase {
    private final Activity m_activity;
    private final int m_rowLayout;
    private final int m_headerLayout;
    private TableColumn[] m_columns;
    private final ArrayList<T> m_rows = new ArrayList<>();
    private boolean m_paused;
    private boolean m_changedWhilePaused;

    public TableListAdapter(Activity activity, int rowLayout, int headerLayout, TableColumn... columns) {
        m_activity = activity;
        m_rowLayout = rowLayout;
        m_headerLayout = headerLayout;
        m_columns = columns;
    }

    public Activity activity() {
        return m_activity;
    }

    public ArrayList<T> getRows() {
        return m_rows;
    }

    public void setRows(List<T> rows) {
        m_rows.clear();
        m_rows.addAll(rows);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_rows.size();
    }

    @Override
    public T getItem(int position) {
        return m_rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        List<TableCell> cells;
        // a row view made for other columns (before setColumns) is made anew
        if (view == null || view.getTag(R.id.cell_container) != m_columns) {
            view = LayoutInflater.from(m_activity).inflate(m_rowLayout, parent, false);
            cells = new ArrayList<>();
            ViewGroup container = view.findViewById(R.id.cell_container);
            for (TableColumn column : m_columns) {
                if (column.isInflatable() && container != null) {
                    // a column with a layout of its own: its cell goes into the row's cell container, as wide as its share
                    View cell = LayoutInflater.from(m_activity).inflate(column.getLayoutId(), container, false);
                    cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, column.getWidthPercent()));
                    container.addView(cell);
                    cells.add(column.createCell(cell));
                } else {
                    cells.add(column.createCell(view));
                }
            }
            view.setTag(cells);
            view.setTag(R.id.cell_container, m_columns);
        } else {
            cells = (List<TableCell>) view.getTag();
        }
        T row = getItem(position);
        for (TableCell cell : cells) {
            cell.bind(position, row);
        }
        return view;
    }

    /** Shows the rows through these columns from now on. */
    public void setColumns(TableColumn... columns) {
        if (!Arrays.equals(m_columns, columns)) {
            m_columns = columns;
            notifyDataSetChanged();
        }
    }

    public void setPaused(boolean paused) {
        m_paused = paused;
        if (!paused && m_changedWhilePaused) {
            m_changedWhilePaused = false;
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (m_paused) {
            m_changedWhilePaused = true;
        } else {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void rebind() {
        super.notifyDataSetChanged();
    }
}
