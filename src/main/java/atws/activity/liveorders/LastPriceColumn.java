/*
 * A right-aligned column that shows each live order's last price, tied to two field ids, the last
 * price and its alternative. Its holder overrides bind instead of bindRow: it decorates the text
 * and shifts it by a tick-dependent offset, and only then runs the base binding, which is the
 * reverse of FillPriceColumn's order.
 */
package atws.activity.liveorders;

import columns.ColumnIds;

import app.orders.Order;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderColumn;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TickDecorations;
import atws.shared.ui.table.alignment.Alignment;

import data.rows.OrderRowModel;

public class LastPriceColumn extends LiveOrderColumn {

    private static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_last_column_weight);
    /**
     * A pixel size read once from a dimension resource; applyOffset combines it with each order's
     * tick value.
     */
    final static int tickOffset = ResourceStrings.getDimensionPixelSize(R.dimen.orders_last_column_tick_offset);

    @Override
    public Integer[] getFieldIds() {
        // Both ids are listed, so the column depends on each of these fields.
        return new Integer[]{ColumnIds.LAST_PRICE, ColumnIds.LAST_PRICE_ALT};
    }

    public LastPriceColumn() {
        super("o.lst", columnWeight, 5, ResourceStrings.getString(R.string.LAST));
        setAlignment(Alignment.RIGHT);
    }

    @Override
    protected String getCellText(LiveOrderRow liveOrderRow) {
        return liveOrderRow.getOrder().getLastPriceText();
    }

    @Override
    public Object getValue(OrderRowModel row) {
        return getRowValue(row);
    }

    @Override
    public TableCell createHolder(View cell) {
        final int minWidth = getMinWidth();
        return new LiveOrderColumnHolder(cell, minWidth, getMaxWidth()) {
            @Override
            public void bind(OrderRowModel row) {
                TextView textView = getTextView();
                LiveOrderRow lor = ((LiveOrderRow) row);
                // Decoration and offset are applied before super.bind runs, the reverse of the
                // order in FillPriceColumn.
                TickDecorations.decorate(lor, textView, getCellText(lor));
                Order order = lor.getOrder();
                // When there is no order, a tick value of 0 is passed to applyOffset.
                int tickValue = order != null ? order.getTickValue() : 0;
                TickDecorations.applyOffset(textView, tickValue, tickOffset);
                super.bind(row);
            }
        };
    }
}
