package atws.ui.table;

import atws.shared.activity.watchlist.QuotePage;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.ColumnsModelRegistry;

/**
 * Finds the columns layout that a watchlist page's table uses.
 */
public class TableColumnLayoutRegistry {
    private static final TableColumnLayoutRegistry s_instance = new TableColumnLayoutRegistry();

    private TableColumnLayoutRegistry() {
    }

    public static TableColumnLayoutRegistry getInstance() {
        return s_instance;
    }

    /** The columns of the table of this type (ColumnDescriptors key) and id (a watchlist page's name, "PORTFOLIO"). */
    public ColumnsModel getColumnsModel(String layoutType, String layoutId) {
        return ColumnsModelRegistry.instance().getModel(layoutType, layoutId);
    }

    public static ColumnsModel forPage(QuotePage page) {
        ColumnsModel model = page.getTableModel();
        if (model == null) {
            model = ColumnsModelRegistry.instance().getModel("WATCHLIST", page.getName());
            page.setTableModel(model);
        }
        return model;
    }
}
