package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.control.OrderRecord;
import atws.app.R;
import contract.ContractInfo2;

/**
 * The rows of the market data section below its header: a label and value each, the values taken
 * from the contract's record.
 */
public class MarketDataTable {
    private final List<MarketDataRow> m_rows;
    private final TextView[] m_values;

    public MarketDataTable(ContractDetailsHost host, ContractInfo2 contractInfo, List<MarketDataRow> rows) {
        m_rows = rows;
        m_values = new TextView[rows.size()];
        ViewGroup table = host.findViewById(R.id.market_data_table);
        table.removeAllViews();
        LayoutInflater inflater = host.getLayoutInflater();
        for (int i = 0; i < rows.size(); i++) {
            View row = inflater.inflate(R.layout.contract_details_panel_row, table, false);
            ((TextView) row.findViewById(R.id.label)).setText(rows.get(i).getLabel());
            m_values[i] = row.findViewById(R.id.value);
            table.addView(row);
        }
    }

    public void update(OrderRecord record, int colorId) {
        for (int i = 0; i < m_rows.size(); i++) {
            m_values[i].setText(m_rows.get(i).getValue(record));
        }
    }
}
