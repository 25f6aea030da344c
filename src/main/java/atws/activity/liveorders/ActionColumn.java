/*
 * A live-orders table column that shows whether each order buys or sells as a localized BUY or
 * SELL label, and colors that text with the row's own color when a holder binds a row.
 */
package atws.activity.liveorders;

import android.view.View;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderColumn;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.alignment.Alignment;

import data.rows.OrderRowModel;

import control.OrderSide;

public class ActionColumn extends LiveOrderColumn {
    private static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_action_column_weight);

    @Override
    public Integer[] getFieldIds() {
        // An empty array: the column subscribes to no market-data fields, because the side is read
        // straight from the row.
        return new Integer[0];
    }

    public ActionColumn() {
        super("o.ac", columnWeight, 5, ResourceStrings.getString(R.string.ACTION));
        setAlignment(Alignment.LEFT);
    }

    @Override
    protected String getCellText(LiveOrderRow liveOrderRow) {
        Character orderSide = liveOrderRow.getSide();
        // A null side gives an empty cell; otherwise OrderSide.fromCode maps the side code, and
        // isBuy picks BUY, with any other side showing SELL.
        return orderSide == null ? "" : ResourceStrings.getString(OrderSide.fromCode(orderSide).isBuy() ? R.string.BUY : R.string.SELL);
    }

    @Override
    public TableCell createHolder(final View cell) {
        final int minWidth = getMinWidth();
        return new LiveOrderColumnHolder(cell, minWidth, getMaxWidth()) {
            @Override
            public void bindRow(int rowIdx, OrderRowModel row) {
                super.bindRow(rowIdx, row);
                if (row instanceof LiveOrderRow) {
                    // Only LiveOrderRow rows are recolored; rows of other types keep whatever text
                    // color the view had before.
                    getTextView().setTextColor(((LiveOrderRow) row).getColor(cell.getContext()));
                }
            }
        };
    }
}
