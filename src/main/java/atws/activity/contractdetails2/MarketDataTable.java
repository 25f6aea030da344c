/*
 * Builds one label and value view per market data row in the host's table, then refreshes the
 * values and their colours from the record. The constructor must run before update: it inflates
 * the rows and keeps each value view at its row's index, which update relies on.
 */
package atws.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.control.OrderRecord;
import atws.app.R;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;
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
        // Clearing first keeps a table rebuilt with another row list from holding the previous
        // rows.
        table.removeAllViews();
        LayoutInflater inflater = host.getLayoutInflater();
        for (int i = 0; i < rows.size(); i++) {
            View row = inflater.inflate(R.layout.contract_details_panel_row, table, false);
            ((TextView) row.findViewById(R.id.label)).setText(rows.get(i).getLabel());
            m_values[i] = row.findViewById(R.id.value);
            table.addView(row);
        }
    }

    /** The rows' values, in the colour mode the section's header value takes: 1 delayed, 5 halted, 6 frozen. */
    public void update(OrderRecord record, int colorId) {
        // Halted colours apply only while the read-only state is off; otherwise mode 5 gets the
        // transparent background and primary text.
        boolean halted = colorId == 5 && !app.control.Control.getInstance().getReadOnlyState().isEnabled();
        for (int i = 0; i < m_rows.size(); i++) {
            TextView value = m_values[i];
            value.setText(m_rows.get(i).getValue(record));
            // Delayed wins for the background, but the text colour ignores it, so mode 1 keeps
            // primary text.
            value.setBackgroundColor(colorId == 1 ? ViewUtils.getAttrColor(value.getContext(), R.attr.delayed_bg)
                    : halted ? ViewUtils.getAttrColor(value.getContext(), R.attr.halted_bg) : ResourceStrings.getColor(R.color.transparent_black));
            value.setTextColor(ViewUtils.getAttrColor(value.getContext(), halted ? R.attr.halted_fg : colorId == 6 ? R.attr.frozen_fg : R.attr.primary_text));
        }
    }
}
