/*
 * A left-aligned column that shows each live order's type. It prefers the order's ready-made type
 * text; otherwise it maps the type code through OrderType to a display name, and if that yields an
 * empty type it falls back to the raw code.
 */
package atws.activity.liveorders;

import columns.ColumnIds;

import orders.OrderType;

import utils.AppLog;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderColumn;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.alignment.Alignment;

public class OrderTypeColumn extends LiveOrderColumn {

    protected static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_type_column_weight);

    @Override
    public String getHeaderTitle() {
        // The header uses TYPE, while the constructor is given ORDER_TYPE_2.
        return ResourceStrings.getString(R.string.TYPE);
    }

    @Override
    public Integer[] getFieldIds() {
        return new Integer[]{
                ColumnIds.ORDER_TYPE
        };
    }

    public OrderTypeColumn() {
        super("o.ty", columnWeight, 5,
                ResourceStrings.getString(R.string.ORDER_TYPE_2));
        setAlignment(Alignment.LEFT);
    }

    @Override
    protected String getCellText(LiveOrderRow liveOrderRow) {
        String tyText = liveOrderRow.getOrder().getOrderTypeText();
        if (AppLog.isNotEmpty(tyText)) {
            return tyText;
        }
        String tyCode = liveOrderRow.getOrder().getOrderTypeCode();
        OrderType orderType = OrderType.fromCode(tyCode);
        // When fromCode returns a type that OrderType.isEmpty reports as empty, the raw code
        // tyCode is shown as it is.
        return !OrderType.isEmpty(orderType) ? orderType.getDisplayName() : tyCode;
    }
}
