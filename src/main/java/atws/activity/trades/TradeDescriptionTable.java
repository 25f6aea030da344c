/*
 * Provides the first, expandable column of the trade table and the holder that draws each row's
 * leading cell. Trade rows show a contract description, falling back to the company name when that
 * setting is on. Summary rows replace the cell with a title as wide as the screen. The column id
 * it requests also follows the company-name setting.
 */
package atws.activity.trades;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import utils.AppLog;

import atws.app.R;
import atws.shared.persistent.PersistentSettings;
import atws.shared.ui.table.ExpandableColumn;
import atws.shared.ui.table.TableCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.ViewUtils;

import data.rows.OrderRowModel;

import app.executions.Execution;

public class TradeDescriptionTable extends TableColumn implements ExpandableColumn {

    private static final int FIRST_ROW_WEIGHT = 100;
    private static final int PADDING = 16;

    public TradeDescriptionTable(String[] columnTitles) {
        super(FIRST_ROW_WEIGHT, PADDING, R.id.column_0, columnTitles);
    }

    @Override
    public Integer[] getColumnIds() {
        // Id 14 is requested only while company names are shown; otherwise Integer.MAX_VALUE is
        // returned in its place.
        return new Integer[]{PersistentSettings.instance.showCompanyName() ? 14 : Integer.MAX_VALUE};
    }

    @Override
    public TableCell createHolder(View view) {
        return new DescriptionViewHolder(view);
    }

    private static class DescriptionViewHolder extends TableCell {
        public DescriptionViewHolder(View view) {
            super(view);
            m_cellContainer = view.findViewById(R.id.cell_container);
            m_description = view.findViewById(R.id.DESCRIPTION);
            m_noData = view.findViewById(R.id.no_data);
            m_rootView = view;
        }

        @Override
        public void bind(OrderRowModel model) {
            // Models that are not a TradeRow leave the views untouched.
            if (model instanceof TradeRow) {
                TradeRow tradeRow = (TradeRow) model;

                boolean isTradeHeader = !tradeRow.isTrade();
                if (isTradeHeader) {
                    // Any row that is not a trade is taken to be a SummaryRow; any other TradeRow
                    // type would throw ClassCastException here.
                    TradeRow.SummaryRow header = (TradeRow.SummaryRow) model;
                    String title = header.getText();

                    m_noData.setText(title);
                    // The width is set to the full screen width, so the title is laid out across
                    // the screen rather than within the column width.
                    m_noData.getLayoutParams().width = ViewUtils.getScreenWidth(m_cellContainer.getContext());
                    m_description.setVisibility(View.GONE);
                    // Level 0 headers are centered and deeper levels are start-aligned.
                    int gravity = header.getLevel() == 0 ? Gravity.CENTER : Gravity.START;
                    m_noData.setGravity(gravity);
                } else {
                    Execution exec = tradeRow.getExecution();
                    String description = null;
                    if (exec != null) {
                        description = exec.getContractDescription2();
                    }
                    // The company name is used only when the contract description is empty and the
                    // company-name setting is on.
                    if (exec != null && AppLog.isEmpty(description) && PersistentSettings.instance.showCompanyName()) {
                        description = exec.getCompanyName();
                    }

                    boolean visible = AppLog.isNotEmpty(description);
                    m_description.setVisibility(visible ? View.VISIBLE : View.GONE);
                    m_description.setText(description);
                }
                // These three are set on both paths, so the cell's state never depends on what it
                // was bound to before; header rows are also disabled.
                m_noData.setVisibility(isTradeHeader ? View.VISIBLE : View.GONE);
                m_cellContainer.setVisibility(isTradeHeader ? View.GONE : View.VISIBLE);
                m_rootView.setEnabled(!isTradeHeader);
            }
        }

        private final TextView m_noData;
        private final TextView m_description;
        private final View m_cellContainer;
        private final View m_rootView;
    }
}
