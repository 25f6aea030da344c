package atws.shared.ui.table;

import android.view.View;

import data.rows.OrderRowModel;

/**
 * One cell of a table row: holds the cell view and binds a row into it. A fixed-column text view takes its column's
 * share of the row's width, and the spare width the table gives it, and fits its text into that.
 */
public abstract class TableCell implements Logger2, ExtraWidthCell {
    private final View m_view;
    int m_widthPercent;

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

    @Override
    public void setAvailableWidth(int width) {
        if (m_view instanceof FixedColumnTextView && m_widthPercent > 0) {
            ((FixedColumnTextView) m_view).fieldWidthPercentage(m_widthPercent);
            ((FixedColumnTextView) m_view).fixedLayoutWidth(width);
        }
    }

    @Override
    public void setExtraWidth(int extraWidth) {
        if (m_view instanceof FixedColumnTextView) {
            ((FixedColumnTextView) m_view).extraWidth(extraWidth);
        }
    }

    public abstract void bind(OrderRowModel row);
}
