package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Comparator;
import java.util.function.Function;

import atws.shared.R;
import data.rows.OrderRowModel;

/**
 * One column of a table: its share of the width (percent), the gravity and id of its cell view, its
 * header text, and how it builds the cell that shows a row.
 */
public abstract class TableColumn<RowType> {
    private final String m_name;
    private final int m_widthPercent;
    private final int m_gravity;
    private final int m_cellId;
    private final int m_layoutId;
    private final String[] m_headers;

    public TableColumn(int widthPercent, int gravity, int cellId, String[] headers) {
        this(null, widthPercent, gravity, cellId, 0, headers);
    }

    public TableColumn(String name, int widthPercent, int gravity, int cellId, String[] headers) {
        this(name, widthPercent, gravity, cellId, 0, headers);
    }

    /**
     * @param layoutId the cell layout inflated per row; 0 when the cell lives in the row layout itself.
     */
    public TableColumn(String name, int widthPercent, int gravity, int cellId, int layoutId, String... headers) {
        m_name = name;
        m_widthPercent = widthPercent;
        m_gravity = gravity;
        m_cellId = cellId;
        m_layoutId = layoutId;
        m_headers = headers == null ? new String[0] : headers;
    }

    public TableCell createCell(View view) {
        return createHolder(view);
    }

    /** The cell that shows this column's value of a row in the view; columns give it under this name or as createCell. */
    public TableCell createHolder(View view) {
        throw new UnsupportedOperationException("no cell for " + getName());
    }

    /** The ids of the fields (columns of the server's data) that the column shows. */
    public Integer[] getColumnIds() {
        return new Integer[0];
    }

    /**
     * @param columnSelection true when the table lets the user choose its columns.
     */
    public TableCell createCell(View view, boolean columnSelection) {
        TableCell cell = createCell(view);
        if (cell != null) {
            cell.m_widthPercent = getWidthPercent(); // its share of the row's width (setAvailableWidth)
        }
        return cell;
    }

    public String getName() {
        return m_name != null ? m_name : (m_headers.length > 0 ? m_headers[0] : getClass().getSimpleName());
    }

    /** The column's key: its name, which the server's column mapping (columns.json) knows too. */
    public String getKey() {
        return getName();
    }

    public int getWidthPercent() {
        return m_widthPercent;
    }

    public int getGravity() {
        return m_gravity;
    }

    public int getCellId() {
        return m_cellId;
    }

    public int getLayoutId() {
        return m_layoutId;
    }

    public boolean isInflatable() {
        return getLayoutId() != 0;
    }

    public int getHeaderLayoutId() {
        return R.layout.table_header_cell;
    }

    public int getHeaderCellId() {
        return R.id.header_cell_text;
    }

    public int getExtraPadding() {
        return 0;
    }

    /**
     * Order of rows when the table is sorted by this column; null when the column does not sort.
     */
    public Comparator<RowType> comparator() {
        return null;
    }

    public String[] getHeaders() {
        return m_headers;
    }

    public String getHeaderText() {
        StringBuilder sb = new StringBuilder();
        for (String h : m_headers) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(h);
        }
        return sb.toString();
    }

    public void bindHeader(TextView headerCell) {
        if (headerCell != null) {
            headerCell.setText(getHeaderText());
            headerCell.setGravity(m_gravity | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public String toString() {
        return "TableColumn[" + getName() + "]";
    }

    /**
     * A column whose cell is a single TextView showing the text the given function takes from the row.
     */
    public static class TextColumn<T extends OrderRowModel> extends TableColumn<T> {
        private final Function<T, CharSequence> m_text;

        public TextColumn(String name, int widthPercent, int gravity, Function<T, CharSequence> text, String... headers) {
            super(name, widthPercent, gravity, R.id.cell_text, R.layout.table_text_cell, headers);
            m_text = text;
        }

        @Override
        public TableCell createCell(View view) {
            final TextView textView = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(getCellId());
            if (textView != null) {
                textView.setGravity(getGravity() | Gravity.CENTER_VERTICAL);
            }
            return new TableCell(textView) {
                @Override
                @SuppressWarnings("unchecked")
                public void bind(OrderRowModel row) {
                    if (textView != null) {
                        CharSequence text = row == null ? null : m_text.apply((T) row);
                        textView.setText(text == null ? "" : text);
                    }
                }
            };
        }

        public CharSequence textOf(T row) {
            return row == null ? null : m_text.apply(row);
        }

        /**
         * Numbers compare by value, other texts alphabetically; empty values go last.
         */
        @Override
        public Comparator<T> comparator() {
            return (a, b) -> compareTexts(textOf(a), textOf(b));
        }
    }

    static int compareTexts(CharSequence a, CharSequence b) {
        String sa = a == null ? "" : a.toString().trim();
        String sb = b == null ? "" : b.toString().trim();
        if (sa.isEmpty() || sb.isEmpty()) {
            return sa.isEmpty() ? (sb.isEmpty() ? 0 : 1) : -1;
        }
        Double da = number(sa);
        Double db = number(sb);
        if (da != null && db != null) {
            return Double.compare(da, db);
        }
        return sa.compareToIgnoreCase(sb);
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s.replace(",", "").replace("%", "").replace("+", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
