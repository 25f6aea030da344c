/*
 * Shows the legs of a combination contract. The legs text is split on "<br>" into legs and on
 * spaces into cells. createSectionView adds a header holding the leg count; bindData reads the buy
 * and sell colours and the first legs text; initViews draws the rows and wires the details button
 * to the host's legs watch list. Later market data redraws the rows when the legs text changes.
 */
package atws.activity.contractdetails2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.persistent.PersistentAccess;
import atws.shared.resources.ResourceStrings;
import utils.AppLog;
import columns.ColumnIds;
import columns.ColumnSpec;
import contract.ContractInfo2;
import app.control.OrderRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LegsSection extends atws.activity.contractdetails2.RegularPortfolioAdapter {

    /**
     * Supplies this section's id and its stored expanded state.
     */
    public static PersistentAccess persistentConfig = PersistentAccess.LEGS;

    /**
     * Columns this section asks for in market data.
     */
    private static final ColumnSpec columns = new ColumnSpec(
            ColumnIds.LEGS_DESCRIPTION,
            ColumnIds.LEGS_COUNT,
            ColumnIds.LEGS_UNDERLYING);

    private Button detailsButton;
    private LinearLayout descriptionView;
    private TextView countView;
    private int buyColor;
    private int sellColor;
    private String legsText;
    /**
     * Set in createSectionView; bindData looks up the count view inside it, so that step must run
     * first.
     */
    private View headerView;
    
    LegsSection(ViewGroup container, ContractDetailsHost activity, ContractInfo2 section) {
        super(persistentConfig.id(), container, activity, section, atws.app.R.layout.contract_details_section_legs, persistentConfig.expandedState());
    }

    @Override
    protected void bindData(Object data) {
        buyColor = atws.shared.util.ViewUtils.getAttrColor(getHost().activity(), atws.app.R.attr.buy_blue_100);
        sellColor = atws.shared.util.ViewUtils.getAttrColor(getHost().activity(), atws.app.R.attr.common_red_100);
        countView = (TextView)headerView.findViewById(atws.app.R.id.legs_sum);
        // A null legs text parses to no legs, so the count is left as it was.
        legsText = getContractInfo().getLegs();
        List<List<String>> legs = parseLegs(legsText);
        if (legs.size() > 0 && countView != null) {
            // Example: "Buy 1 ABC<br>Sell 2 XYZ" parses to two legs and shows "2".
            countView.setText("" + legs.size());
        }
    }

    @Override
    protected View createSectionView(String contractDetailsType) {
        View container = super.createSectionView(contractDetailsType);
        ViewGroup headerContainer = (ViewGroup)container.findViewById(atws.app.R.id.sectionTitleExtraContainer);
        headerView = LayoutInflater.from(container.getContext()).inflate(atws.app.R.layout.combo_legs_section_header, headerContainer);
        return container;
    }

    @Override
    protected void initViews() {
        View container = getSectionView();
        descriptionView = (LinearLayout)container.findViewById(atws.app.R.id.legs_details_description);
        detailsButton = (Button)container.findViewById(atws.app.R.id.legs_details_button);
        detailsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getHost().openLegsWatchList();
            }
        });
        // Uses the text and colours set in bindData; if that has not run yet, the null text yields
        // no legs and nothing is drawn.
        updateLegs(parseLegs(legsText));
    }

    @Override
    public ColumnSpec getColumns() {
        return columns;
    }

    @Override
    public void onMarketDataChanged(OrderRecord rec) {
        String legsText = rec.getLegs();
        // Redraws only once the rows container exists and the text has changed; a new text that
        // parses to no legs is stored but keeps the old rows.
        if (descriptionView != null && !AppLog.equal(this.legsText, AppLog.normalize(legsText))) {
            this.legsText = legsText;
            List<List<String>> legs = parseLegs(legsText);
            if (legs.size() > 0) {
                updateLegs(legs);
            }
        }
    }

    private void updateLegs(List<List<String>> legs) {
        if (legs.size() > 0) {
            if (countView != null) {
                countView.setText("" + legs.size());
            }
            populateLegs(descriptionView, legs, buyColor, sellColor);
        }
    }

    public static void populateLegs(ViewGroup container, List<List<String>> legs, int buyColor, int sellColor) {
        // Null container or null list: nothing is cleared or drawn.
        if (container == null || legs == null) return;
        Context context = container.getContext();
        container.removeAllViews();
        for (List<String> leg : legs) {
            LinearLayout row = (LinearLayout)LayoutInflater.from(context).inflate(atws.app.R.layout.combo_legs_details, container, false);
            // Fills only as many cells as both the row layout and the leg have, so extra tokens
            // are dropped and spare cells keep their layout visibility.
            int cells = Math.min(row.getChildCount(), leg.size());
            for (int j = 0; j < cells; j++) {
                atws.shared.ui.table.AdjustableTextView cell = (atws.shared.ui.table.AdjustableTextView)row.getChildAt(j);
                String c = leg.get(j);
                CharSequence txt = c;
                // A cell is coloured as buy or sell when it matches either the literal word or the
                // localised string; other cells keep the layout colour.
                if (AppLog.textEquals(c, "Buy") || AppLog.textEquals(c, ResourceStrings.getString(atws.app.R.string.BUY))) {
                    cell.setTextColor(buyColor);
                }
                else if (AppLog.textEquals(c, "Sell") || AppLog.textEquals(c, ResourceStrings.getString(atws.app.R.string.SELL))) {
                    cell.setTextColor(sellColor);
                }
                // Only the underlying column is reformatted before display.
                if (cell.getId() == atws.app.R.id.legs_underlying) {
                    txt = atws.shared.util.ViewUtils.formatUnderlying(txt);
                }
                cell.setText(txt);
                cell.setVisibility(View.VISIBLE);
            }
            container.addView(row);
        }
    }

    public static List<List<String>> parseLegs(String legsText) {
        List<List<String>> legs = new ArrayList<List<String>>();
        if (legsText == null) return legs;
        // An empty string still yields one leg with a single empty cell, so the count shows 1;
        // repeated spaces yield empty cells.
        String[] series = legsText.split("<br>");
        if (series != null) {
            for (String line : series) {
                String[] arr = line.split(" ");
                if (arr != null) {
                    legs.add(new ArrayList<String>(Arrays.asList(arr)));
                }
            }
        }
        return legs;
    }
}
