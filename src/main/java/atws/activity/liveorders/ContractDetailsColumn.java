/*
 * A contract-details column for live orders: it shows the row's additional info when there is any,
 * falling back to the default text value, and indents child orders by sizing a gap view at the
 * left of the cell to match the row's depth. The custom layout supplies both the text and the gap
 * view that ChildGapHolder finds once per cell.
 */
package atws.activity.liveorders;

import android.view.View;
import android.view.ViewGroup;

import utils.AppLog;

import atws.app.R;
import atws.shared.activity.liveorders.LiveOrderRow;
import atws.shared.activity.liveorders.OrderIndent;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TextColumn;

import data.rows.OrderRowModel;

public class ContractDetailsColumn extends TextColumn {

    protected static final int columnWeight = ResourceStrings.getInteger(R.integer.orders_contracct_det_column_weight);

    public ContractDetailsColumn() {
        super("o.sy", columnWeight);
        // This layout must contain child_order_left_gap, which ChildGapHolder looks up in its
        // constructor.
        setLayoutId(R.layout.live_orders_contract_and_addinfo_new);
    }

    @Override
    public Object getValue(OrderRowModel row) {
        String addInfo = ((LiveOrderRow) row).getAddInfo();
        // The cast is unconditional, so a row that is not a LiveOrderRow throws
        // ClassCastException; when isNotEmpty rejects addInfo, the base TextColumn value is used
        // instead.
        return !AppLog.isNotEmpty(addInfo) ? super.getValue(row) : addInfo;
    }

    @Override
    public TableCell createHolder(View cell) {
        return new ChildGapHolder(cell);
    }

    /**
     * Caches the gap view for its cell and resizes or hides it on every bind.
     */
    public static final class ChildGapHolder extends TextColumnHolder {
        private final View leftGap;

        public ChildGapHolder(View cell) {
            super(cell);
            leftGap = cell.findViewById(R.id.child_order_left_gap);
        }

        @Override
        public void bindRow(int rowIdx, OrderRowModel row) {
            super.bindRow(rowIdx, row);
            if (row instanceof LiveOrderRow) {
                int depth = ((LiveOrderRow) row).getDepth();
                // Visibility is set in both branches because holders are reused: a cell bound at
                // depth 2 and later at depth 0 must hide the gap again, since GONE also frees its
                // space.
                if (depth == 0) {
                    leftGap.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams lp = leftGap.getLayoutParams();
                    lp.width = OrderIndent.indentWidth(depth);
                    // Writing to lp.width alone changes nothing on screen; setLayoutParams hands
                    // the params back so the new width takes effect.
                    leftGap.setLayoutParams(lp);
                    leftGap.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
