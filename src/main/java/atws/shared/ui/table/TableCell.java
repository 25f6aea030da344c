package atws.shared.ui.table;

import android.view.View;

import d.f.OrderRowModel;

/**
 * One cell of a table row: holds the cell view and binds a row into it.
 */
public abstract class TableCell {
    private final View m_view;

    public TableCell(View view) {
        m_view = view;
    }

    public View view() {
        return m_view;
    }

    /**
     * Attaches the cell to the row view; returns the cell's own view whose width the table sets, or null.
     */
    public View attachView(View rowView, int viewType) {
        return m_view;
    }

    public void bind(int position, OrderRowModel row) {
        bindRow(position, row);
    }

    public void bindRow(int rowIdx, OrderRowModel row) {
        bind(row);
    }

    public abstract void bind(OrderRowModel row);
}
