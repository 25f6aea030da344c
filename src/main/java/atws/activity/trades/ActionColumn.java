/*
 * Supplies the trade table's action column, showing each execution's side as a display name
 * through its own cell layout and holder. Both the text and the raw value come from the row's
 * execution side, and each is null when the row has no execution or the execution has no side.
 */
package atws.activity.trades;

import android.view.View;

import atws.app.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.table.TableCell;

import control.OrderSide;

import app.executions.Execution;

public class ActionColumn extends TradeColumn {

    public ActionColumn() {
        super("t.ac", columnWeight, 5, ResourceStrings.getString(R.string.ACTION));
        setLayoutId(R.layout.trade_row_action_column);
        setTextFieldId(R.id.action_text_field);
        setAlignment(atws.shared.ui.table.alignment.Alignment.DEFAULT);
    }

    @Override
    public Integer[] getColumnIds() {
        return new Integer[]{2};
    }

    @Override
    public TableCell createHolder(View view) {
        int layout = getLayoutId();
        return new ActionCellHolder(this, view, layout, getTextFieldId(), view);
    }

    @Override
    protected String getText(TradeRow row) {
        Execution exec = row.getExecution();
        OrderSide side = null;
        if (exec != null && exec.getSide() != null) {
            // The side character goes through OrderSide.fromCode, and a null result there also
            // leaves the cell text null.
            side = OrderSide.fromCode(exec.getSide().charValue());
        }
        return side != null ? side.getDisplayName() : null;
    }

    @Override
    protected Object getRawValue(TradeRow row) {
        Execution exec = row.getExecution();
        return exec != null && exec.getSide() != null ? exec.getSide().toString() : null;
    }

    /**
     * Static, so it is read from resources once when the class loads, before the constructor that
     * uses it runs.
     */
    protected static final int columnWeight = ResourceStrings.getInteger(R.integer.trade_action_column_weight);
}
