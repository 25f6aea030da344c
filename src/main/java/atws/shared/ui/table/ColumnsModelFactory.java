package atws.shared.ui.table;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.AbstractDataItem;
import atws.activity.exercise.OptionDescriptionColumn;
import atws.shared.R;
import messages.fields.FieldKeys;

/**
 * Columns models of the tables that are not the portfolio's (TableColumns): the option exercise
 * list's.
 */
public final class ColumnsModelFactory {
    private ColumnsModelFactory() {
    }

    /** The option exercise list: the option (fixed), its position, expiry, last price and market value. */
    @SuppressWarnings("unchecked")
    public static ColumnsModel<AbstractDataItem> optionExerciseColumns() {
        return ColumnsModelRegistry.instance().getModel("OPTION_EXERCISE", "OPTION_EXERCISE");
    }

    /** A new option exercise list's columns (the ColumnDescriptors of "OPTION_EXERCISE"). */
    static ColumnsModel<AbstractDataItem> createOptionExerciseColumns(String name) {
        List<TableColumn<AbstractDataItem>> fixed = new ArrayList<>();
        // the option's description, in a cell of its own as wide as the portfolio's instrument (its weight, Integer.MAX_VALUE, is no width)
        fixed.add(new OptionDescriptionColumn() {
            @Override
            public int getWidthPercent() {
                return 40;
            }

            @Override
            public int getLayoutId() {
                return R.layout.option_description_cell;
            }
        });
        List<TableColumn<AbstractDataItem>> columns = new ArrayList<>();
        columns.add(TableColumns.column("POSITION_SIZE", FieldKeys.POSITION, "Position"));
        columns.add(TableColumns.column("EXPIRY", FieldKeys.POSITION_EXPIRY, "Expiry"));
        columns.add(TableColumns.column("LAST", FieldKeys.LAST_PRICE, "Last"));
        columns.add(TableColumns.column("MARKET_VALUE", FieldKeys.MARKET_VALUE, "Mkt Value"));
        return new ColumnsModel<>(name, fixed, columns);
    }
}
