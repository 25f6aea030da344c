package atws.ui.table;

import atws.shared.activity.watchlist.QuotePage;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.ColumnsModelRegistry;

/**
 * Finds the columns layout that a watchlist page's table uses.
 */
public class TableColumnLayoutRegistry {
    private TableColumnLayoutRegistry() {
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
