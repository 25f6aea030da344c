package atws.activity.trades;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.executions.Execution;
import app.ui.trades.TradesTableModel;
import atws.app.R;
import atws.shared.ui.table.ColumnsRegistry;
import atws.shared.ui.table.ExpandedRowData;
import atws.shared.ui.table.TableColumn;
import atws.shared.ui.table.TableListAdapter;
import data.rows.OrderRowModel;

/**
 * The trades list: one row per trade, newest first, through the trades table's columns, with a
 * summary row of the trade count when the list is not filtered by contract. It is the adapter of
 * the trades page's list.
 */
public class TradesAdapter extends TableListAdapter<TradeRow> {
    private final TradesFragment m_fragment;
    private final Map<String, ExpandedRowData> m_expanded = new HashMap<>();
    private TradesTableModel m_trades;
    private boolean m_filterActive;

    public TradesAdapter(TradesFragment fragment) {
        super(fragment.getActivity(), R.layout.trade_row, 0, columns());
        m_fragment = fragment;
        // the trades page's list shows this table
        ((ListView) fragment.getView().findViewById(R.id.trades_list)).setAdapter(this);
    }

    private static TableColumn[] columns() {
        return ColumnsRegistry.getColumnsModel().getColumns().toArray(new TableColumn[0]);
    }

    public void setTrades(TradesTableModel trades) {
        m_trades = trades;
        refreshRows();
    }

    /** The fields of the executions that the columns show. */
    public List<Integer> getColumnFlags() {
        List<Integer> ids = new ArrayList<>();
        for (TableColumn<OrderRowModel> c : ColumnsRegistry.getColumnsModel().getColumns()) {
            for (Integer id : c.getColumnIds()) {
                if (id != Integer.MAX_VALUE && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public void setFilterActive(boolean active) {
        m_filterActive = active;
        refreshRows();
    }

    public void refreshRows() {
        List<TradeRow> rows = new ArrayList<>();
        if (m_trades != null) {
            List<Execution> trades = new ArrayList<>(m_trades.getTrades());
            for (int i = trades.size() - 1; i >= 0; i--) {
                rows.add(new TradeRow(trades.get(i)));
            }
            if (!m_filterActive && !trades.isEmpty()) {
                rows.add(new TradeRow.SummaryRow(trades.size() + " " + m_fragment.getString(R.string.TRADES).toLowerCase(), 0));
            }
        }
        getRows().clear();
        getRows().addAll(rows);
        notifyDataSetChanged();
    }

    /** The rows follow the columns chosen in the column chooser. */
    public void refreshColumns() {
        setColumns(columns());
        notifyDataSetChanged();
    }

    public void resetRows() {
        m_expanded.clear();
    }

    public void setExpandedRow(ExpandedRowData data) {
        if (data != null) {
            m_expanded.put(data.getKey(), data);
            notifyDataSetChanged();
        }
    }
}
