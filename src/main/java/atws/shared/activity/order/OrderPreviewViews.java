/*
 * Fills the Preview panel's views from an OrderPreviewResponse; the constructor looks up each view
 * once. bind shows either a cash section, rebuilt from the response's account list, or a margin
 * grid of equity, initial margin, maintenance and position rows. Each grid row is read from a list
 * of current, change and post-trade strings. Amount, commission and total come from the first
 * three items of the amount list, and the commission label depends on the order's fee settings. An
 * allocation table of account names, symbols and expiries is rebuilt when the response lists
 * position names and is hidden otherwise; missing items and a null response show as empty text.
 */
package atws.shared.activity.order;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import account.Account;
import account.AccountManager;
import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.ViewUtils;
import app.control.OrderRecord;
import fees.FeeSettings;
import orders.preview.CashAccountList;
import orders.preview.OrderPreview.OrderPreviewResponse;
import utils.AppLog;

import java.util.List;

/**
 * The binding of the Preview Sub-panel UI with data
 */
public class OrderPreviewViews {

    /**
     * Supplies the fee settings that choose the commission label on each bind.
     */
    private final OrderRecord orderRecord;
    private final LinearLayout cashPreviewContainer;
    /**
     * Holds one inflated line per cash account entry; bindCashAccounts empties and refills it.
     */
    private final LinearLayout cashLinesContainer;
    /**
     * Visible exactly when cashPreviewContainer is hidden.
     */
    private final View marginContainer;
    private final TextView amountValue;
    private final TextView commissionValue;
    private final TextView commissionLabel;
    private final TextView totalValue;

    private final TextView equityChange;
    private final TextView equityCurrent;
    private final TextView equityPostTrade;

    private final TextView initMarginChange;
    private final TextView initMarginCurrent;
    private final TextView initMarginPostTrade;

    private final TextView maintenanceChange;
    private final TextView maintenanceCurrent;
    private final TextView maintenancePostTrade;

    private final TextView positionChange;
    private final TextView positionCurrent;
    private final TextView positionPostTrade;

    private final View allocationContainer;
    /**
     * The three allocation columns are filled in parallel, one child per list item, so rows line
     * up only by index.
     */
    private final ViewGroup allocationIdPanel;
    private final ViewGroup allocationDesiredPanel;
    private final ViewGroup allocationActualPanel;

    /**
     * The view showing the preview amount
     */
    TextView getAmountView() {
        return amountValue;
    }

    /**
     * Expects panelContainer to hold every id looked up here. The cash lines container is searched
     * for inside the cash preview container only.
     */
    OrderPreviewViews(View panelContainer, OrderRecord record) {
        orderRecord = record;
        cashPreviewContainer = (LinearLayout) panelContainer.findViewById(AppResources.IdRes.cash_preview_container);
        cashLinesContainer = (LinearLayout) cashPreviewContainer.findViewById(AppResources.IdRes.container);
        marginContainer = panelContainer.findViewById(AppResources.IdRes.margin_container_panel_id);
        amountValue = (TextView) (panelContainer.findViewById(AppResources.IdRes.amount_value_id));
        commissionLabel = (TextView) (panelContainer.findViewById(AppResources.IdRes.commission_label_id));
        commissionValue = (TextView) (panelContainer.findViewById(AppResources.IdRes.commission_value_id));
        totalValue = (TextView) (panelContainer.findViewById(AppResources.IdRes.total_value_id));
        equityPostTrade = (TextView) (panelContainer.findViewById(AppResources.IdRes.equity_post_trade_id));
        initMarginPostTrade = (TextView) (panelContainer.findViewById(AppResources.IdRes.init_margin_post_trade_id));
        maintenancePostTrade = (TextView) (panelContainer.findViewById(AppResources.IdRes.maintenance_post_trade_id));
        positionPostTrade = (TextView) (panelContainer.findViewById(AppResources.IdRes.position_post_trade_id));
        equityChange = (TextView) (panelContainer.findViewById(AppResources.IdRes.equity_change_id));
        initMarginChange = (TextView) (panelContainer.findViewById(AppResources.IdRes.init_margin_change_id));
        maintenanceChange = (TextView) (panelContainer.findViewById(AppResources.IdRes.maintenance_change_id));
        positionChange = (TextView) (panelContainer.findViewById(AppResources.IdRes.position_change_id));
        equityCurrent = (TextView) (panelContainer.findViewById(AppResources.IdRes.equity_current_id));
        initMarginCurrent = (TextView) (panelContainer.findViewById(AppResources.IdRes.init_margin_current_id));
        maintenanceCurrent = (TextView) (panelContainer.findViewById(AppResources.IdRes.maintenance_current_id));
        positionCurrent = (TextView) (panelContainer.findViewById(AppResources.IdRes.position_current_id));
        allocationContainer = panelContainer.findViewById(AppResources.IdRes.allocation_container);
        allocationIdPanel = (ViewGroup) panelContainer.findViewById(AppResources.IdRes.allocation_id_panel);
        allocationDesiredPanel = (ViewGroup) panelContainer.findViewById(AppResources.IdRes.allocation_desired_panel);
        allocationActualPanel = (ViewGroup) panelContainer.findViewById(AppResources.IdRes.allocation_actual_panel);
        // Starts hidden so the table appears only after bind sees position names.
        allocationContainer.setVisibility(View.GONE);
    }

    /**
     * With a null response the cash section is hidden, the margin grid is shown, every text is set
     * to empty and the allocations are hidden.
     */
    public void bind(OrderPreviewResponse response) {
        final CashAccountList cashAccounts = response != null ? response.getAccountList() : null;
        final boolean hasCashAccounts = cashAccounts != null;
        // Cash and margin sections exclude each other: a non-null account list shows cash and
        // hides margin.
        ViewUtils.setVisible(cashPreviewContainer, hasCashAccounts);
        ViewUtils.setVisible(marginContainer, !hasCashAccounts);

        final List<String> messages = response != null ? response.getAmount() : null;
        // Example: an amount list of size 2 fills amount and commission and leaves total empty,
        // and a null list blanks all three.
        final String amount = messages != null && messages.size() > 0 ? messages.get(0) : "";
        amountValue.setText(amount);

        final String commission = messages != null && messages.size() > 1 ? messages.get(1) : "";
        final FeeSettings feeSettings = orderRecord.getFeeSettings();
        // The regulatory fee wording is used only when fee settings exist and report a regulatory
        // fee; otherwise the commission wording is used.
        commissionLabel.setText(feeSettings != null && feeSettings.isRegulatoryFee()
                                        ? AppResources.StringKey.REGULATORY_FEE_ESTIMATED
                                        : AppResources.StringKey.COMMISSION_ESTIMATED);
        commissionValue.setText(commission);

        final String total = messages != null && messages.size() > 2 ? messages.get(2) : "";
        totalValue.setText(total);

        // The margin grid is written only in margin mode; in cash mode its previous texts stay as
        // they were while hidden.
        if (hasCashAccounts) {
            bindCashAccounts(cashAccounts);
        } else {
            // Each list is read by position: 0 current, 1 change, 2 post-trade. Example: a
            // two-item equity list fills current and change and blanks post-trade.
            final List<String> equityData = response != null ? response.getEquity() : null;
            final String currentEquity = equityData != null && equityData.size() > 0 ? equityData.get(0) : "";
            final String changeEquity = equityData != null && equityData.size() > 1 ? equityData.get(1) : "";
            final String postTradeEquity = equityData != null && equityData.size() > 2 ? equityData.get(2) : "";
            equityCurrent.setText(currentEquity);
            equityChange.setText(changeEquity);
            equityPostTrade.setText(postTradeEquity);

            final List<String> marginData = response != null ? response.getMargin() : null;
            final String currentMargin = marginData != null && marginData.size() > 0 ? marginData.get(0) : "";
            final String changeMargin = marginData != null && marginData.size() > 1 ? marginData.get(1) : "";
            final String postTradeMargin = marginData != null && marginData.size() > 2 ? marginData.get(2) : "";
            initMarginCurrent.setText(currentMargin);
            initMarginChange.setText(changeMargin);
            initMarginPostTrade.setText(postTradeMargin);

            final List<String> maintenanceData = response != null ? response.getMaintenance() : null;
            final String currentMaintenance = maintenanceData != null && maintenanceData.size() > 0 ? maintenanceData.get(0) : "";
            final String changeMaintenance = maintenanceData != null && maintenanceData.size() > 1 ? maintenanceData.get(1) : "";
            final String postTradeMaintenance = maintenanceData != null && maintenanceData.size() > 2 ? maintenanceData.get(2) : "";
            maintenanceCurrent.setText(currentMaintenance);
            maintenanceChange.setText(changeMaintenance);
            maintenancePostTrade.setText(postTradeMaintenance);

            final List<String> positionData = response != null ? response.getPosition() : null;
            final String currentPosition = positionData != null && positionData.size() > 0 ? positionData.get(0) : "";
            final String changePosition = positionData != null && positionData.size() > 1 ? positionData.get(1) : "";
            final String postTradePosition = positionData != null && positionData.size() > 2 ? positionData.get(2) : "";
            positionCurrent.setText(currentPosition);
            positionChange.setText(changePosition);
            positionPostTrade.setText(postTradePosition);
        }

        final List<String> positionNames = response != null ? response.getPositionNames() : null;
        // Covers both a null response and an empty name list, so the table hides in either case.
        if (AppLog.isNullOrEmpty(positionNames)) {
            allocationContainer.setVisibility(View.GONE);
        } else {
            allocationContainer.setVisibility(View.VISIBLE);
            // Old rows are removed first so that repeated binds do not stack rows.
            allocationIdPanel.removeAllViews();
            allocationDesiredPanel.removeAllViews();
            allocationActualPanel.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(allocationContainer.getContext());
            View view;
            TextView valueView;
            Account account;

            for (String name : positionNames) {
                // Inflated without a parent, so the column's default layout params apply when the
                // view is added.
                view = inflater.inflate(AppResources.LayoutIds.order_entry_preview_value_first_column_text, null);
                valueView = (TextView) view.findViewById(AppResources.IdRes.text);
                allocationIdPanel.addView(view);

                // Names are looked up as accounts. A match shows its display name and, for a
                // PrivacyModeTextView, gets that account's privacy handling; an unknown name is
                // logged and shown as it is.
                account = AccountManager.findAccount(name);
                if (account != null) {
                    valueView.setText(account.getDisplayName());
                    if (valueView instanceof PrivacyModeTextView) {
                        PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) valueView, account);
                    }
                } else {
                    AppLog.warn("OrderPreviewExpandHeader.updateOderPreviewData: failed to find allocation by ID=" + name);
                    valueView.setText(name);
                }
            }

            // response is non-null here because positionNames came from it.
            for (String name : response.getPositionSymbols()) {
                view = inflater.inflate(AppResources.LayoutIds.order_entry_preview_value_text, null);
                valueView = (TextView) view.findViewById(AppResources.IdRes.text);
                allocationDesiredPanel.addView(view);
                valueView.setText(name);
            }

            for (String name : response.getPositionExpiries()) {
                view = inflater.inflate(AppResources.LayoutIds.order_entry_preview_value_text, null);
                valueView = (TextView) view.findViewById(AppResources.IdRes.text);
                allocationActualPanel.addView(view);
                valueView.setText(name);
            }
        }
    }

    private void bindCashAccounts(final CashAccountList cashAccounts) {
        // Without this container the cash section stays empty and the account list is not read.
        if (cashLinesContainer != null) {
            // Cleared first so each bind shows only the current account list.
            cashLinesContainer.removeAllViews();
            final LayoutInflater inflater = LayoutInflater.from(cashLinesContainer.getContext());
            final List<CashAccountList.CashAccountEntry> accounts = cashAccounts.getAccounts();
            for (CashAccountList.CashAccountEntry account : accounts) {
                // Inflated against the container with attachToRoot false, so it takes layout
                // params suited to the container, and is then added explicitly.
                final View cashLine = inflater.inflate(AppResources.LayoutIds.order_entry_preview_cash_line, cashLinesContainer, false);
                cashLinesContainer.addView(cashLine);
                final TextView label = (TextView)cashLine.findViewById(AppResources.IdRes.label);
                label.setText(account.getName());
                final LinearLayout container = (LinearLayout)cashLine.findViewById(AppResources.IdRes.container);
                // One cell per value, in the order the entry returns them.
                for (String value: account.getValues()) {
                    final AdjustableTextView valueTextView = (AdjustableTextView)inflater.inflate(AppResources.LayoutIds.order_entry_preview_cash_cell, container, false);
                    valueTextView.setText(value);
                    container.addView(valueTextView);
                }
                if (AppLog.isStyle(account.getStyle(), "header")) {
                    // The dimension is in pixels; dividing by density gives the value that
                    // setTextSize(float) takes in scaled units. Example: 24 px at density 2.0
                    // gives 12.
                    label.setTextSize(ResourceStrings.getDimensionPixelSize(AppResources.DimenIds.order_preview_header_size) / ViewUtils.getDensity());
                    label.setTypeface(null, Typeface.BOLD);
                    final View separator = cashLine.findViewById(AppResources.IdRes.separator);
                    // Header lines drop their separator.
                    separator.setVisibility(View.GONE);
                }
            }

        }
    }
}
