/*
 * A right-aligned column that shows each live order's fill price. It depends on the single
 * FILL_PRICE field, and after the base binding it passes the row, the text view and the same cell
 * text to TickDecorations for styling.
 */
package atws.activity.liveorders;

import columns.ColumnIds;

import android.view.View;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderColumn;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TickDecorations;
import atws.shared.ui.table.alignment.Alignment;

import data.rows.OrderRowModel;

public class FillPriceColumn extends LiveOrderColumn {

    protected static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_fill_price_column_weight);

    public FillPriceColumn() {
        super("o.fp", columnWeight, 5, ResourceStrings.getString(R.string.PRICE));
        setAlignment(Alignment.RIGHT);
    }

    @Override
    public Integer[] getFieldIds() {
        // This is the one field whose updates this column depends on.
        return new Integer[]{
                ColumnIds.FILL_PRICE
        };
    }

    @Override
    protected String getCellText(LiveOrderRow liveOrderRow) {
        // The text comes already formatted from the order; no formatting is done here.
        return liveOrderRow.getOrder().getFillPriceText();
    }

    @Override
    public Object getValue(OrderRowModel row) {
        // The value comes from the base column's getRowValue and is not derived from the cell text
        // here.
        return getRowValue(row);
    }

    @Override
    public TableCell createHolder(View cell) {
        final int minWidth = getMinWidth();
        return new LiveOrderColumnHolder(cell, minWidth, getMaxWidth()) {
            @Override
            public void bindRow(int rowIdx, OrderRowModel row) {
                super.bindRow(rowIdx, row);
                // Unlike ActionColumn, the cast is unconditional; decoration runs after
                // super.bindRow, so it acts on the view as the base binding left it.
                LiveOrderRow lor = ((LiveOrderRow) row);
                TickDecorations.decorate(lor, getTextView(), getCellText(lor));
            }
        };
    }
}
