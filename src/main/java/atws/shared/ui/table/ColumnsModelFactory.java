package atws.shared.ui.table;

import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.AbstractDataItem;
import messages.fields.FieldKeys;

/**
 * Columns models of the tables that are not the portfolio's (TableColumns): the option exercise
 * list's.
 */
public final class ColumnsModelFactory {
    private static ColumnsModel<AbstractDataItem> s_optionExercise;

    private ColumnsModelFactory() {
    }

    /** The option exercise list: the option (fixed), its position, expiry, last price and market value. */
    public static synchronized ColumnsModel<AbstractDataItem> optionExerciseColumns() {
        if (s_optionExercise == null) {
            List<TableColumn<AbstractDataItem>> fixed = new ArrayList<>();
            fixed.add(new TableColumn.TextColumn<AbstractDataItem>("OPTION", 40, Gravity.START, AbstractDataItem::getDisplayName, "Option"));
            List<TableColumn<AbstractDataItem>> columns = new ArrayList<>();
            columns.add(TableColumns.column("POSITION_SIZE", FieldKeys.POSITION, "Position"));
            columns.add(TableColumns.column("EXPIRY", FieldKeys.POSITION_EXPIRY, "Expiry"));
            columns.add(TableColumns.column("LAST", FieldKeys.LAST_PRICE, "Last"));
            columns.add(TableColumns.column("MARKET_VALUE", FieldKeys.MARKET_VALUE, "Mkt Value"));
            s_optionExercise = new ColumnsModel<>("OPTION_EXERCISE", fixed, columns);
        }
        return s_optionExercise;
    }
}
