/*
 * Shows market data for the contract's security type. The type picks a full row set and a smaller
 * set of header rows. The first header row appears as one value in the section header. The
 * remaining rows fill a value table that is updated only while the section is expanded. The type
 * is read from the host's order record when the section is built and can change later through
 * onTypeChanged; a type with no row set hides the section. Data arrives through a
 * ContractDetailsActivitySubscription.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.persistent.PersistentAccess;
import atws.shared.resources.ResourceStrings;
import utils.AppLog;
import columns.ColumnSpec;
import contract.ContractInfo;
import contract.ContractInfo2;
import app.control.OrderRecord;

import java.util.ArrayList;
import java.util.List;

class MarketDataSection extends atws.activity.contractdetails2.RegularPortfolioAdapter {

    public static PersistentAccess sectionConfig = PersistentAccess.MARKET_DATA;
    /**
     * Every row for the current type.
     */
    private List<MarketDataRow> primaryRows;
    /**
     * Header rows for the type; the first of them is the one shown in the section header.
     */
    private List<MarketDataRow> excludedRows;
    /**
     * The rows shown in the value table.
     */
    private List<MarketDataRow> secondaryRows;
    private ColumnSpec primaryColumns;
    private ColumnSpec secondaryColumns;

    private MarketDataRowHolder rowHolder;
    private MarketDataTable valueTable;
    private ContractInfo marketDataType;

    @Override
    public ColumnSpec getColumns() {
        // Expanded asks for data for every row; collapsed asks only for the header rows.
        return isExpanded() ? primaryColumns : secondaryColumns;
    }

    MarketDataSection(ViewGroup container, ContractDetailsHost activity, ContractInfo2 section) {
        super(sectionConfig.id(), container, activity, section, atws.app.R.layout.contract_details_section_mkt_data, sectionConfig.expandedState());
        // The rows are built here only for a known type; otherwise they wait for a later
        // onTypeChanged.
        ContractInfo type = ContractInfo.fromKey(activity.record().getSecType());
        if (!ContractInfo.isEmptyContract(type)) {
            onTypeChanged(type);
        }
    }

    protected void assignRows() {
        // marketDataType must already be set; only onTypeChanged calls this, right after assigning
        // it.
        if (marketDataType.equals(ContractInfo.STOCK) || marketDataType.equals(ContractInfo.ETF)) {
            primaryRows = MarketDataRow.STOCK_ROWS;
            excludedRows = MarketDataRow.STOCK_HEADER_ROWS;
        }
        else if (marketDataType.equals(ContractInfo.OPTION)) {
            primaryRows = MarketDataRow.OPTION_ROWS;
            excludedRows = MarketDataRow.OPTION_HEADER_ROWS;
        }
        else if (marketDataType.equals(ContractInfo.FUTURE) ||
                marketDataType.equals(ContractInfo.FUTURE_OPTION)||
                marketDataType.equals(ContractInfo.WARRANT)) {
            primaryRows = MarketDataRow.FUTURE_ROWS;
            excludedRows = MarketDataRow.FUTURE_HEADER_ROWS;
        }
        else if (marketDataType.equals(ContractInfo.FOREX)) {
            primaryRows = MarketDataRow.FOREX_ROWS;
            excludedRows = MarketDataRow.FOREX_HEADER_ROWS;
        }
        else if (marketDataType.equals(ContractInfo.INDEX) ||
                marketDataType.equals(ContractInfo.CFD)) {
            primaryRows = MarketDataRow.INDEX_ROWS;
            excludedRows = MarketDataRow.INDEX_HEADER_ROWS;
        }
        else if (marketDataType.equals(ContractInfo.BOND) ||
                marketDataType.equals(ContractInfo.FUND)) {
            primaryRows = MarketDataRow.BOND_ROWS;
            excludedRows = MarketDataRow.BOND_HEADER_ROWS;
        }
        else {
            primaryRows = new ArrayList<MarketDataRow>();
            excludedRows = new ArrayList<MarketDataRow>();
            getSectionView().setVisibility(View.GONE);
        }
        // Copies first, because removeAll would otherwise change the shared static row list.
        // Example: an option gets OPTION_ROWS minus OPTION_HEADER_ROWS in its table.
        secondaryRows = new ArrayList<MarketDataRow>(primaryRows);
        secondaryRows.removeAll(excludedRows);
        primaryColumns = MarketDataRow.toColumns(primaryRows);
        secondaryColumns = MarketDataRow.toColumns(excludedRows);
        // Header holder and table are rebuilt on every type change, replacing the previous ones.
        rowHolder = new MarketDataRowHolder(getSectionView(), excludedRows);
        valueTable = new MarketDataTable(getHost(), getContractInfo(), secondaryRows);
    }

    @Override
    protected View createSectionView(String contractDetailsType) {
        View container = super.createSectionView(contractDetailsType);
        View subContainerRows = container.findViewById(atws.app.R.id.sectionTitleExtraContainer);
        LayoutInflater.from(container.getContext()).inflate(atws.app.R.layout.contract_details_section_mkt_data_value, (ViewGroup)subContainerRows);
        return container;
    }

    @Override
    protected void initViews() {
        // The section view starts hidden.
        atws.shared.util.ViewUtils.setVisible(getSectionView(), false);
    }

    @Override
    public void onMarketDataChanged(OrderRecord rec) {
        // One colour mode per update, shared by the header value and the table.
        int colorId = atws.config.ConfigItemsHelper.getColorMode(rec, rec.marketDataType(), false);
        if (rowHolder != null) {
            // The header value is updated in both states; the table only while expanded.
            rowHolder.bindRow(rec, colorId);
        }
        if (isExpanded() && valueTable != null) {
            valueTable.update(rec, colorId);
        }
    }

    @Override
    protected void onTypeChanged(ContractInfo type) {
        // Repeats of the same type are ignored. On the first call marketDataType is null, so
        // equals is false and the rows are built.
        if (!type.equals(marketDataType)) {
            super.onTypeChanged(type);
            this.marketDataType = type;
            assignRows();
            // After the rows change, the subscription is made active and the table shown so data
            // flows into the new layout.
            getSectionSubscription().setActive(true);
            setTableVisible(true);
        }
    }

    @Override
    protected void bindData(Object data) {
    }

    /** The section's feed: the market data subscription of the section's id. */
    @Override
    protected StudyGroup createSubscriptionHandler(ContractDetailsHost host) {
        return new ContractDetailsActivitySubscription(host.activity());
    }

    /**
     * Holds the header label and value views for the first header row, with theme colours resolved
     * once.
     */
    private class MarketDataRowHolder {

        private final TextView valueView;
        private final TextView labelView;
        private MarketDataRow row;
        private final int primaryFg;
        private final int haltedBg;
        private final int delayedBg;
        private final int haltedFg;
        private final int frozenFg;

        MarketDataRowHolder(View container, List<MarketDataRow> rows) {
            valueView = (TextView)container.findViewById(atws.app.R.id.value);
            labelView = (TextView)container.findViewById(atws.app.R.id.label);
            // Only the first row is used; with no rows, row stays null and the label keeps its
            // layout text.
            if (rows.size() > 0) {
                row = rows.get(0);
                labelView.setText(row.getLabel());
            }
            // Both views stay hidden until a non-empty value arrives; bindRow never hides them
            // again.
            valueView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);
            Context context = container.getContext();
            haltedBg = atws.shared.util.ViewUtils.getAttrColor(context, atws.app.R.attr.halted_bg);
            delayedBg = atws.shared.util.ViewUtils.getAttrColor(context, atws.app.R.attr.delayed_bg);
            primaryFg = atws.shared.util.ViewUtils.getAttrColor(context, atws.app.R.attr.primary_text);
            haltedFg = atws.shared.util.ViewUtils.getAttrColor(context, atws.app.R.attr.halted_fg);
            frozenFg = atws.shared.util.ViewUtils.getAttrColor(context, atws.app.R.attr.frozen_fg);
        }

        void bindRow(OrderRecord rec, int colorId) {
            // Without a row, the value is empty and the views stay hidden.
            String value = row != null ? row.getValue(rec) : "";
            if (AppLog.isNotEmpty(value)) {
                valueView.setVisibility(View.VISIBLE);
                labelView.setVisibility(View.VISIBLE);
            }
            valueView.setText(value);
            applyStyle(valueView, colorId);
        }

        // mode 1 uses the delayed background, 5 the halted colours and 6 the frozen text colour
        private void applyStyle(TextView view, int colorMode) {
            // Example: mode 5 while the read-only state is enabled gives a transparent background
            // and primary text, the same as any other unlisted mode.
            boolean inDarkPool = colorMode == 5 && !app.control.Control.getInstance().getReadOnlyState().isEnabled();
            view.setBackgroundColor(colorMode == 1 ? delayedBg : inDarkPool ? haltedBg : ResourceStrings.getColor(atws.app.R.color.transparent_black));
            view.setTextColor(inDarkPool ? haltedFg : colorMode == 6 ? frozenFg : primaryFg);
        }
    }
}
