/*
 * Renders an order's filled quantity, and usually its total, in a numeric live-orders column, and
 * provides sort values for that column. Sorting is switched by cycleSortField(), which steps
 * m_sortField through FILL, QTY and NONE. getSortValue() then reads the order quantity that
 * matches the current step. resetSort() and isSortNone() share that same field.
 */
package atws.shared.activity.liveorders;

import atws.shared.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.SortableColumn;
import atws.shared.ui.table.layout.CellLayouts;

import common.graphics.Colors;
import data.rows.OrderRowModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.orders.Order;

import utils.AppLog;

public class OrdersFillQtyColumn extends LiveOrderColumn implements SortableColumn {
    protected static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_fill_column_weight);
    private static final int greenColor = Colors.rgb(30, 255, 0);
    private static final int orangeColor = Colors.rgb(252, 130, 0);
    /**
     * Cycle order for cycleSortField(); NONE sits last, so the first cycle from the unsorted state
     * selects FILL.
     */
    private static final List<FillSortField> sortCycle = new ArrayList<FillSortField>(Arrays.asList(new FillSortField[] { FillSortField.FILL, FillSortField.QTY, FillSortField.NONE }));

    /**
     * Per-instance sort mode; starts unsorted, and null is treated as unsorted by isSortNone().
     */
    private FillSortField m_sortField = FillSortField.NONE;

    public enum FillSortField {
        NONE,
        QTY,
        FILL
    }

    public OrdersFillQtyColumn() {
        super("o.qt", columnWeight, 5, ResourceStrings.getString(R.string.FILL_QUANTITY));
        setCellLayout(CellLayouts.NUMERIC);
    }

    @Override
    public Integer[] getDefaultSortColumns() {
        // An empty array, so this column contributes no default sort columns.
        return new Integer[0];
    }

    @Override
    public String getColumnName() {
        return ResourceStrings.getString(R.string.FILL_QTY);
    }

    @Override
    public boolean isSortNone() {
        return m_sortField == null || m_sortField == FillSortField.NONE;
    }

    @Override
    public void resetSort() {
        m_sortField = FillSortField.NONE;
    }

    @Override
    protected String getCellText(LiveOrderRow orderRowModel) {
        Order order = orderRowModel.getOrder();
        // When the status compares equal to "Filled", only the filled amount is shown, e.g. "100";
        // otherwise filled and total are joined, e.g. "40/100", and a null quantity leaves its
        // side blank, e.g. "/100".
        if (AppLog.areEqual("Filled", order.getStatus())) {
            return order.getFilledQuantity() != null ? String.valueOf(order.getFilledQuantity()) : "";
        }
        return (order.getFilledQuantity() != null ? String.valueOf(order.getFilledQuantity()) : "") + '/' + (order.getTotalQuantity() != null ? String.valueOf(order.getTotalQuantity()) : "");
    }

    @Override
    public void cycleSortField() {
        // Wraps around the cycle: NONE is index 2, and 2+1=3 reaches size 3, so it goes to 0
        // (FILL). FILL goes to QTY, then QTY goes to NONE; a null field gives indexOf -1, so +1
        // lands on FILL.
        int index = sortCycle.indexOf(m_sortField) + 1;
        if (index >= sortCycle.size()) {
            index = 0;
        }
        m_sortField = sortCycle.get(index);
    }

    @Override
    public Object getSortValue(OrderRowModel rowModel) {
        // Assumes every row handed to this column is a LiveOrderRow; returns a Double of the
        // chosen quantity, or null when that quantity is missing or no sort field is active.
        Order order = ((LiveOrderRow) rowModel).getOrder();
        if (m_sortField == FillSortField.FILL) {
            return order.getFilledQuantity() != null ? order.getFilledQuantity().doubleValue() : null;
        }
        if (m_sortField == FillSortField.QTY) {
            return order.getTotalQuantity() != null ? order.getTotalQuantity().doubleValue() : null;
        }
        return null;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "OrdersFillQtyColumn [sort field=" + m_sortField + "]";
    }

    @Override
    public boolean isSortable() {
        return true;
    }
}
