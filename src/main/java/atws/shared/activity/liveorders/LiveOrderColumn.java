package atws.shared.activity.liveorders;

import android.view.View;

import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TextColumn;
import data.rows.OrderRowModel;

/**
 * A column of the live orders table: its cell shows a text of the order (getCellText); the fields
 * it needs from the server are its field ids.
 */
public abstract class LiveOrderColumn extends TextColumn {

    public LiveOrderColumn(String name, int weight, int minChars, String title) {
        super(name, weight, minChars, title);
    }

    public Integer[] getFieldIds() {
        return new Integer[0];
    }

    @Override
    public Integer[] getColumnIds() {
        return getFieldIds();
    }

    protected abstract String getCellText(LiveOrderRow row);

    protected String getRowValue(OrderRowModel row) {
        return row instanceof LiveOrderRow ? getCellText((LiveOrderRow) row) : null;
    }

    @Override
    public TableCell createHolder(View cell) {
        return new LiveOrderColumnHolder(cell, getMinWidth(), getMaxWidth());
    }

    /** The cell of a live order column: its text view, at least minWidth characters wide (and at most maxWidth, when set). */
    public class LiveOrderColumnHolder extends TextColumnHolder {
        private final int m_minWidth;
        private final int m_maxWidth;

        public LiveOrderColumnHolder(View cell, int minWidth, int maxWidth) {
            super(cell);
            m_minWidth = minWidth;
            m_maxWidth = maxWidth;
        }

        @Override
        public void bind(OrderRowModel row) {
            getTextView().setMinEms(m_minWidth);
            if (m_maxWidth > 0) {
                getTextView().setMaxEms(m_maxWidth);
            }
            String text = getRowValue(row);
            getTextView().setText(text != null ? text : "");
        }
    }
}
