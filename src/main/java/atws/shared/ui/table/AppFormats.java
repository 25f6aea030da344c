package atws.shared.ui.table;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import data.rows.OrderRowModel;

/**
 * The holder of a table row's views: the cells of its columns, bound together to a row.
 */
public class AppFormats extends TableCell {
    private final List<TableCell> m_cells = new ArrayList<>();

    public AppFormats(View row) {
        super(row);
    }

    public void add(TableCell cell) {
        m_cells.add(cell);
    }

    @Override
    public void bind(OrderRowModel row) {
        for (TableCell cell : m_cells) {
            cell.bind(row);
        }
    }
}
