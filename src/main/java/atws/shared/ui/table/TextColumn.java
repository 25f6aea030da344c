package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import atws.shared.R;
import atws.shared.ui.table.alignment.Alignment;
import data.rows.OrderRowModel;

/**
 * A column whose cell (its layout, a text cell unless set) shows a text of the row: getValue, the
 * row's name unless the column says otherwise. The titled form also gives the width of the cell in
 * characters at least.
 */
public class TextColumn extends TableColumn<OrderRowModel> {
    private final String m_title;
    private final int m_minChars;
    private int m_layoutId = R.layout.table_text_cell;
    private int m_textFieldId = R.id.cell_text;
    private Alignment m_alignment = Alignment.DEFAULT;

    public TextColumn(String name, int weight) {
        this(name, weight, 0, null);
    }

    public TextColumn(String name, int weight, int minChars, String title) {
        super(name, weight, Gravity.START, R.id.cell_text, 0, title == null ? new String[0] : new String[]{title});
        m_title = title;
        m_minChars = minChars;
    }

    public String getTitle() {
        return m_title;
    }

    /** The title in a narrow header. */
    public String getShortTitle() {
        return getTitle();
    }

    public String getHeaderTitle() {
        return getShortTitle();
    }

    @Override
    public String getHeaderText() {
        String title = getHeaderTitle();
        return title != null ? title : "";
    }

    public void setLayoutId(int layoutId) {
        m_layoutId = layoutId;
    }

    @Override
    public int getLayoutId() {
        return m_layoutId;
    }

    /** A layout of CellLayouts for the cell. */
    public void setCellLayout(int layoutId) {
        setLayoutId(layoutId);
    }

    public void setTextFieldId(int textFieldId) {
        m_textFieldId = textFieldId;
    }

    public int getTextFieldId() {
        return m_textFieldId;
    }

    @Override
    public int getCellId() {
        return m_textFieldId;
    }

    public void setAlignment(Alignment alignment) {
        m_alignment = alignment;
    }

    @Override
    public int getGravity() {
        return m_alignment.gravity();
    }

    public int getMinWidth() {
        return m_minChars;
    }

    /** No limit (0) unless a column sets one. */
    public int getMaxWidth() {
        return 0;
    }

    public Object getValue(OrderRowModel row) {
        return row.getDisplayName();
    }

    @Override
    public TableCell createCell(View view) {
        TableCell cell = createHolder(view);
        if (cell instanceof TextColumnHolder) {
            ((TextColumnHolder) cell).m_column = this;
        }
        return cell;
    }

    @Override
    public TableCell createHolder(View view) {
        return new TextColumnHolder(view);
    }

    /** The cell of a text column: its text view shows the column's value of the row. */
    public static class TextColumnHolder extends TableCell {
        // the name alone would be TableColumn's nested function column here
        private atws.shared.ui.table.TextColumn m_column;
        private TextView m_textView;

        public TextColumnHolder(View cell) {
            super(cell);
        }

        public TextView getTextView() {
            if (m_textView == null) {
                m_textView = view() instanceof TextView ? (TextView) view() : (TextView) view().findViewById(m_column.getTextFieldId());
                m_textView.setGravity(m_column.getGravity() | Gravity.CENTER_VERTICAL);
            }
            return m_textView;
        }

        @Override
        public void bind(OrderRowModel row) {
            Object value = row == null ? null : m_column.getValue(row);
            getTextView().setText(value == null ? "" : value.toString());
        }
    }
}
