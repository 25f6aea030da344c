package atws.activity.trades;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.executions.Execution;
import app.ui.trades.TradesTableModel;
import atws.app.R;
import atws.shared.ui.table.ExpandedRowData;

/**
 * The trades list: one line per trade, newest first, with a summary line of the trade count when
 * the list is not filtered by contract.
 */
public class TradesAdapter extends BaseAdapter {
    /**
     * Columns the table shows: symbol, side, size, price, time.
     */
    private static final List<Integer> COLUMN_FLAGS = Arrays.asList(3, 4, 5, 6, 7);

    private final TradesFragment m_fragment;
    private final List<TradeRow> m_rows = new ArrayList<>();
    private final Map<String, ExpandedRowData> m_expanded = new HashMap<>();
    private TradesTableModel m_trades;
    private boolean m_filterActive;

    public TradesAdapter(TradesFragment fragment) {
        m_fragment = fragment;
    }

    public void setTrades(TradesTableModel trades) {
        m_trades = trades;
        refreshRows();
    }

    public List<Integer> getColumnFlags() {
        return COLUMN_FLAGS;
    }

    public void setFilterActive(boolean active) {
        m_filterActive = active;
        refreshRows();
    }

    public void refreshRows() {
        m_rows.clear();
        if (m_trades != null) {
            List<Execution> trades = new ArrayList<>(m_trades.getTrades());
            for (int i = trades.size() - 1; i >= 0; i--) {
                m_rows.add(new TradeRow(trades.get(i)));
            }
            if (!m_filterActive && !trades.isEmpty()) {
                m_rows.add(new TradeRow(trades.size() + " " + m_fragment.getString(R.string.TRADES).toLowerCase()));
            }
        }
    }

    public void refreshColumns() {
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

    @Override
    public int getCount() {
        return m_rows.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= 0 && position < m_rows.size() ? m_rows.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.trade_row, parent, false);
        TradeRow row = m_rows.get(position);
        Execution e = row.getExecution();
        setText(view, R.id.trade_symbol, row.getDisplayName());
        setText(view, R.id.trade_side, row.getSideText());
        setText(view, R.id.trade_size, e == null ? "" : e.getFormattedSize());
        setText(view, R.id.trade_price, e == null ? "" : e.getLast());
        setText(view, R.id.trade_time, e == null ? "" : e.getTradeTime());
        return view;
    }

    private static void setText(View row, int id, String text) {
        TextView tv = (TextView) row.findViewById(id);
        if (tv != null) {
            tv.setText(text == null ? "" : text);
        }
    }
}
