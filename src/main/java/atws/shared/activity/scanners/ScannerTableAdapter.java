/*
 * Adapts a scanner's result rows to a list view. Count and items are read straight from the
 * model's live row list, so refreshTable(), called when the model reports a change, makes the list
 * reread them. The constructor fixes the column order (leading, any middle ones, trailing) and
 * then asks the subclass for the expand logic. getView inflates a row once per recycled view,
 * adding one weighted cell per column, keeps the logic's holder in the view's tag, then binds and
 * decorates on every call.
 */
package atws.shared.activity.scanners;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import atws.shared.ui.table.AppFormats;
import atws.shared.ui.table.LeadingColumn;
import atws.shared.ui.table.RowDecorator;
import atws.shared.ui.table.RowPredicate;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableExpandLogic;
import atws.shared.ui.table.TrailingColumn;
import atws.shared.ui.table.UserContext;
import data.rows.OrderRowModel;
import model.ActivityModel;
import quotes.records.TableRecord;

/**
 * The table of a scanner's results for a list view: a row per contract found, its cells those of the columns
 * (the leading one, optional middle ones, the trailing one, which takes the user's share of the width); the
 * selected row is decorated.
 */
public abstract class ScannerTableAdapter extends BaseAdapter {
    private final Activity m_activity;
    private final ScannerQuotesModel m_model;
    private final int m_rowLayout;
    private final List<TableColumn<OrderRowModel>> m_columns = new ArrayList<>();
    private final UserContext m_userContext;
    private final RowDecorator m_decorator;
    private final TableExpandLogic<OrderRowModel, ActivityModel, TableRecord> m_logic;

    /**
     * @param middle1 a column between the leading and the trailing one, or null
     * @param middle2 another one, or null
     */
    protected ScannerTableAdapter(Activity activity, ScannerQuotesModel model, int rowLayout, LeadingColumn leading, UserContext userContext,
                                  TrailingColumn trailing, TableColumn<OrderRowModel> middle1, TableColumn<OrderRowModel> middle2, RowDecorator decorator) {
        m_activity = activity;
        m_model = model;
        m_rowLayout = rowLayout;
        m_userContext = userContext;
        m_decorator = decorator;
        m_columns.add(leading);
        if (middle1 != null) {
            m_columns.add(middle1);
        }
        if (middle2 != null) {
            m_columns.add(middle2);
        }
        m_columns.add(trailing);
        // Called from this constructor, so a subclass's createLogic runs before that subclass's
        // own fields are assigned and must not rely on them.
        m_logic = createLogic();
    }

    protected abstract TableExpandLogic<OrderRowModel, ActivityModel, TableRecord> createLogic();

    public TableExpandLogic<OrderRowModel, ActivityModel, TableRecord> getLogic() {
        return m_logic;
    }

    public ScannerQuotesModel quotesModel() {
        return m_model;
    }

    public List<OrderRowModel> getRows() {
        return m_model.rows();
    }

    /** The position of the first row the predicate accepts; -1 when none does. */
    @SuppressWarnings("unchecked")
    public int indexOf(RowPredicate predicate) {
        // A linear scan from the top: for rows A, B, C with only B accepted, the result is 1.
        List<OrderRowModel> rows = getRows();
        for (int i = 0; i < rows.size(); i++) {
            if (predicate.accept(rows.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The rows or their quotes changed. */
    public void refreshTable() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getRows().size();
    }

    @Override
    public OrderRowModel getItem(int position) {
        return getRows().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so an id follows the position, not the row, when rows change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderRowModel row = getItem(position);
        View view = convertView;
        // A recycled view is reused only if its tag is a TableCell; anything else gets a fresh
        // inflated row.
        if (view == null || !(view.getTag() instanceof TableCell)) {
            ViewGroup rowView = (ViewGroup) LayoutInflater.from(m_activity).inflate(m_rowLayout, parent, false);
            TableCell holder = m_logic.rowHolder(rowView, row);
            for (int i = 0; i < m_columns.size(); i++) {
                TableColumn<OrderRowModel> column = m_columns.get(i);
                View cell = LayoutInflater.from(m_activity).inflate(column.getLayoutId(), rowView, false);
                // Width 0 with a weight lets the weights share the row: leading 40 and one middle
                // column 20, with a user last-column share of 40, split the row 40:20:40. The
                // trailing column's own percent is ignored.
                int width = i == m_columns.size() - 1 ? m_userContext.getLastColumnWidthPercent() : column.getWidthPercent();
                rowView.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, width));
                // Cells join the holder only when it is an AppFormats; other holders get no cells
                // from the columns.
                if (holder instanceof AppFormats) {
                    ((AppFormats) holder).add(column.createCell(cell));
                }
            }
            rowView.setTag(holder);
            view = rowView;
        }
        // Binding happens on every call, fresh or recycled, since a recycled view may have shown
        // another row.
        TableCell holder = (TableCell) view.getTag();
        if (holder != null) {
            holder.bind(row);
        }
        // A row is decorated as selected when its toString (for Row, the conid and exchange)
        // equals the logic's selected key.
        m_decorator.decorate(view, row.toString().equals(m_logic.selectedKey()));
        return view;
    }
}
