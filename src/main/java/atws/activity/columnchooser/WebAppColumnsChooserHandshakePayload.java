/*
 * Builds the handshake JSON sent to the columns web page for one table layout. Under CLM it puts
 * the table type mapped from the layout type, omitted when no mapping exists, plus a
 * supports_pnl_pct flag and an SLC array of column ids. The ids come from the layout's columns
 * model, selected columns first and available ones after. Each column key is turned into an id
 * through ColumnIdMapping.
 */
package atws.activity.columnchooser;

import atws.shared.columns.ColumnMappingRegistry;
import atws.shared.ui.table.ColumnsModel;
import atws.shared.ui.table.TableColumn;
import atws.ui.table.TableColumnLayoutRegistry;

import java.util.ArrayList;
import java.util.List;

import mapping.ColumnIdMapping;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.AppLog;

import webapp.WebAppHandshakePayload;

public class WebAppColumnsChooserHandshakePayload extends WebAppHandshakePayload {

    /**
     * Kept exactly as given and may be null; fillPayload uses the type for the table-type lookup
     * and both values to find the columns model.
     */
    private final String layoutId;
    private final String layoutType;

    public WebAppColumnsChooserHandshakePayload(String layoutId, String layoutType) {
        super("1", null);
        this.layoutId = layoutId;
        this.layoutType = layoutType;
    }

    @Override
    protected void fillPayload(JSONObject payload) throws JSONException {
        JSONObject cols = new JSONObject();
        payload.put("CLM", cols);
        String tableType = (String) ColumnMappingRegistry.tableTypes().get(layoutType);
        if (AppLog.isNotEmpty(tableType)) {
            cols.put("TBL", tableType);
        }
        cols.put("supports_pnl_pct", true);

        // Selected columns first, then the available ones
        ColumnsModel model = TableColumnLayoutRegistry.getInstance().getColumnsModel(layoutType, layoutId);
        final List<TableColumn> selectedCols = model.getSelectedColumns();
        List<TableColumn> columns = new ArrayList<TableColumn>();
        // A null or empty selection adds nothing, so the array then holds only the available
        // columns.
        if (!AppLog.isEmptyList(selectedCols)) {
            columns.addAll(selectedCols);
        }
        columns.addAll(model.getAvailableColumns());

        JSONArray cols_arr = new JSONArray();
        cols.put("SLC", cols_arr);

        ColumnIdMapping columnIdMapping = ColumnIdMapping.getInstance();
        // Array order follows the list: selected A, B and available C give the ids of A, B, C.
        // Columns with no key, or with no mapped id, are left out with only a warning.
        for (TableColumn col : columns) {
            String colName = col.getKey();
            if (AppLog.isNotEmpty(colName)) {
                ColumnIdMapping.ColumnIdEntry colIdEntry = (ColumnIdMapping.ColumnIdEntry) columnIdMapping.getEntries().get(colName);
                if (colIdEntry != null) {
                    cols_arr.put(colIdEntry.getId());
                } else {
                    AppLog.warning(String.format("WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to add selected column \"%s\" since no mapping to ID in \"%s\"", colName, "columns.json"));
                }
            } else {
                AppLog.warning(String.format("WebAppColumnsChooserHandshakePayload.putExtrasToPayload: failed to provide legacy column \"%s\"(%s) into Web App since not found in \"%s\"", colName, col.getClass().getName(), "columns.json"));
            }
        }
    }
}
