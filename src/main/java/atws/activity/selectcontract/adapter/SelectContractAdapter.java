package atws.activity.selectcontract.adapter;

import colors.ColorHex;

import android.graphics.Typeface;
import android.text.Html;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;
import common.Lists;

import atws.activity.selectcontract.ContractSearchAdapter;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.config.ConfigItemsHelper;
import atws.shared.resources.ResourceStrings;
import atws.shared.ui.BaseListAdapter;
import atws.shared.ui.ItemListAdapter;
import atws.shared.ui.SelectionAdapter;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import contract.Contract;
import contract.ContractDetail;

/**
 * This class is used to populate SelectContract {@link RecyclerView} . It is designed to handle 2 "modes" of operation:
 * <p>
 * 1) default mode. Only unrestricted {@link Contract} objects are displayed, each as an expandable "header" row
 * with its derivative rows under it.
 * <p>
 * 2) "revealed" mode. In this mode all Contract objects are displayed, as well as all their derivative objects,
 * organized under single "header" row.
 * <p>
 * "Revealed" mode is switched on by pressing on special row located on the bottom of Recycler view.
 * It is also switched on automatically when no unrestricted contract was found and a trading permission request is available.
 */

public class SelectContractAdapter extends ItemListAdapter {
    /**
     * Each item class returns one of these values and createItemViewHolder maps each to a holder
     * class, so the values must stay distinct.
     */
    static final int EXPANDABLE_VIEW = 0;
    static final int DERIVATIVE_ITEM_VIEW = 1;
    static final int DERIVATIVE_LAST_ITEM_VIEW = 2;
    static final int TRADING_PERMISSION_INACTIVE_VIEW = 3;
    static final int TRADING_PERMISSION_ACTIVE_VIEW = 4;
    /**
     * Holds every contract item, restricted or not. When a permission request exists, a
     * TradingPermissionItem is appended as the last element; applyExpandedPositions depends on it
     * being last.
     */
    private List<SelectContractItem> items;

    private final LayoutInflater inflater;
    private final QueryContractActivity activity;
    private final ContractSearchAdapter.ShowAllCallback listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder2(ViewGroup parent, int viewType) {
        // All view types are built by createItemViewHolder.
        return createItemViewHolder(parent, viewType);
    }

    /**
     * @param listener Callback object allowing to update underlying Search page UI, on top of {@link RecyclerView} updates
     */
    public SelectContractAdapter(QueryContractActivity activity, ContractSearchAdapter.ShowAllCallback listener) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The adapter's rows include derivative rows as well as headers, and each row is a
        // SelectContractItem.
        SelectContractItem item = (SelectContractItem) getItem(position);
        return item.getViewType();
    }

    public BaseListAdapter.BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case EXPANDABLE_VIEW:
                return new ExpandableHeaderViewHolder(parent, inflater, this);
            case DERIVATIVE_ITEM_VIEW:
                return new DerivativeViewHolder(parent, inflater, this);
            case DERIVATIVE_LAST_ITEM_VIEW:
                return new SelectedDerivativeViewHolder(parent, inflater, this);
            case TRADING_PERMISSION_ACTIVE_VIEW:
                return new TradingPermissionViewHolder(parent, inflater, this);
            case TRADING_PERMISSION_INACTIVE_VIEW:
                return new RevealAllViewHolder(parent, inflater, this);
            default:
                // Reached only if an item returns a view type not declared above.
                throw new IllegalArgumentException("onCreateViewHolder() called with unknown viewType = " + viewType);
        }
    }

    /**
     * @param contracts List of main {@link Contract} objects, for which expandable rows should be created
     * @param pattern {@link Pattern} object provided by user as Search query
     * @param showPlusForThis If true, "plus" buttons may be visible on derivative rows
     * @param revealAll If true, list of displayed rows will be generated for all Contract objects, and all their derivatives
     */
    public void setContracts(List<Contract> contracts, Pattern pattern, boolean showPlusForThis, int[] expandedPositions, boolean revealAll) {
        List<ExpandableContractItem> contractItems = new ArrayList<>();
        for (Contract contract : contracts) {
            // revealAll is passed as expandWhenCreated, so in revealed mode each contract starts
            // with its full derivative list.
            contractItems.add(new ExpandableContractItem(contract, pattern, showPlusForThis, revealAll));
        }
        items = new ArrayList<>(contractItems);

        List<SelectContractItem> visibleItems = new ArrayList<>();
        boolean hasTradingPermission = false;
        String tradingPermissionAccount = null;
        for (SelectContractItem item : contractItems) {
            Contract contract = ((ExpandableContractItem) item).getContract();
            // In revealed mode every contract is shown; otherwise restricted contracts are left
            // out of the visible rows.
            if (revealAll) {
                visibleItems.add(item);
            } else if (!contract.isRestricted()) {
                visibleItems.add(item);
            }
            // Only the first contract with a permission request supplies the account.
            if (!hasTradingPermission && contract.hasPermissionRequest()) {
                hasTradingPermission = true;
                tradingPermissionAccount = contract.getPermissionAccount();
            }
        }
        if (hasTradingPermission) {
            items.add(new TradingPermissionItem(tradingPermissionAccount, true));
            // Every contract is restricted and none is shown, so the adapter switches to revealed
            // mode at once. It shows the full items list, which ends in a requestable permission
            // row.
            if (visibleItems.isEmpty()) {
                applyExpandedPositions(expandedPositions);
            } else {
                // requestable equals revealAll. A non-revealed list therefore ends with the
                // "Reveal All" row, and a revealed list ends with the permission link.
                visibleItems.add(new TradingPermissionItem(tradingPermissionAccount, revealAll));
                setItems(visibleItems, expandedPositions);
            }
        } else {
            // With no permission request there is no trailing row, so revealed mode cannot be
            // reached from the list.
            setItems(visibleItems, expandedPositions);
        }

    }

    /**
     * Apply "revealed" mode for the related {@link RecyclerView}, populating fully list of Contract and their derivatives.
     * Also updates top part of Search page to reflect this change.
     * If expandedPositions is not null, the items at these positions remain expanded after the list is rebuilt.
     * These positions are available via {@link #getExpandedPositions()} method.
     */
    private void applyExpandedPositions(int... expandedPositions) {
        // The Search page is updated before the list is rebuilt.
        listener.onShowAll();
        // Stops at size - 1 to skip the trailing TradingPermissionItem, which would fail the cast.
        for (int i = 0, expandablesCount = items.size() - 1; i < expandablesCount; i++) {
            ExpandableContractItem item = (ExpandableContractItem) items.get(i);
            item.expandAll();
        }
        if (expandedPositions != null) {
            List<Object> selectedItems = new ArrayList<>();
            for (int idx : expandedPositions) {
                // Positions are resolved against the rows currently shown, before setItems
                // replaces them.
                selectedItems.add(getItem(idx));
            }
            List<Integer> newSelectedItemIndexes = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < items.size(); i++) {
                boolean foundSelected = false;
                for (int j = 0; j < selectedItems.size(); j++) {
                    // equals is not overridden by these item classes, so this matches only the
                    // same instances held in items.
                    if (items.get(i).equals(selectedItems.get(j))) {
                        foundSelected = true;
                        newSelectedItemIndexes.add(index);
                        // An expanded header takes 1 row plus its now-full child count. Example: A
                        // (2 children) is expanded, then B and C are collapsed. A lands at 0, B at
                        // 3, C at 4, and the result is [0]. A position that pointed at a
                        // derivative row matches nothing and is dropped.
                        index += items.get(i).getChildCount() + 1;
                        break;
                    }
                }
                if (!foundSelected) {
                    index++;
                }
            }
            setItems(items, Lists.toIntArray(newSelectedItemIndexes));
        } else {
            setItems(items, new int[0]);
        }
        // The activity receives the positions recomputed for the rebuilt list.
        notifyExpandedPositions();
    }

    private void notifyDerivativeClicked(Contract contract, ContractDetail derivative, boolean plus) {
        activity.onDerivativeClicked(contract, derivative, plus);
    }

    private void openTradingPermissionSettings(String account) {
        activity.showTradingPermissionSettings(account);
    }

    /**
     * Passes the currently expanded positions to the activity.
     *
     * See {@link QueryContractActivity#setExpandedItemPositions(int[])} method for reference.
     */
    private void notifyExpandedPositions() {
        activity.setExpandedItemPositions(this.getExpandedPositions());
    }

    /**
     * {@link atws.shared.ui.BaseListAdapter.BaseViewHolder} implementation used to represent main Contract in {@link RecyclerView}.
     * Displays contract symbol, exchange name, and company name (if provided). Clicking the chevron expands or
     * collapses underlying {@link DerivativeViewHolder} rows, clicking the row picks the first derivative of the contract.
     */
    public static class ExpandableHeaderViewHolder extends BaseViewHolder<ExpandableContractItem> {
        private final TextView symbolView;
        private final TextView companyNameView;
        private final TextView exchangeView;
        private final TextView hyphenView;
        private final View expandableContainer;

        private final ForegroundColorSpan primaryColorSpan;
        private final StyleSpan boldSpan;

        @Override
        public void bind(Object data)
        {
            bindItem((ExpandableContractItem)data);
        }

        ExpandableHeaderViewHolder(ViewGroup parent, LayoutInflater inflater, SelectContractAdapter adapter) {
            super(inflater.inflate(R.layout.query_contract_type_ahead_header, parent, false), adapter);

            this.symbolView = itemView.findViewById(R.id.symbol);
            this.companyNameView = itemView.findViewById(R.id.company_name);
            this.exchangeView = itemView.findViewById(R.id.exchange);
            this.hyphenView = itemView.findViewById(R.id.hyphen);
            expandableContainer = itemView.findViewById(R.id.expandable_item_container);
            View expandChevronView = itemView.findViewById(R.id.expand_chevron);
            expandChevronView.setOnClickListener(this::onChevronClicked);

            // The spans are built once per holder and reused on every bind.
            int textColor = ViewUtils.getThemeColor(parent.getContext(), R.attr.primary_text);
            this.primaryColorSpan = new ForegroundColorSpan(textColor);
            this.boldSpan = new StyleSpan(Typeface.BOLD);
        }

        private void onChevronClicked(View view) {
            toggleExpanded();
        }

        private void toggleExpanded() {
            // Expand and collapse go through the base row-click behavior, because this class
            // overrides onRowClicked to pick a derivative instead.
            super.onRowClicked();
            // The activity is told the new expanded positions after each toggle.
            getAdapter().notifyExpandedPositions();
        }

        public void bindItem(ExpandableContractItem item) {
            boolean restricted = item.isRestricted();
            this.expandableContainer.setBackgroundResource(restricted ? restrictedBackground : enabledBackground);

            Pattern pattern = item.getPattern();
            String companyName = item.getCompanyName();
            if (AppLog.isNotEmpty(companyName)) {
                this.companyNameView.setVisibility(View.VISIBLE);
                ConfigItemsHelper.highlight(this.companyNameView, companyName, pattern, primaryColorSpan, boldSpan);
            } else {
                this.companyNameView.setVisibility(View.GONE);
            }

            String exchange = item.getExchange();
            if (AppLog.isNotEmpty(exchange)) {
                this.exchangeView.setText(exchange);
                this.exchangeView.setVisibility(View.VISIBLE);
                // The hyphen follows the exchange's visibility, so no separator is left without an
                // exchange.
                this.hyphenView.setVisibility(View.VISIBLE);
            } else {
                this.exchangeView.setVisibility(View.GONE);
                this.hyphenView.setVisibility(View.GONE);
            }
            // Highlighting runs on the normalized symbol, so the pattern is matched against the
            // text actually displayed.
            String normalizedSymbol = ViewUtils.normalize(item.getSymbol()).toString();
            ConfigItemsHelper.highlight(this.symbolView, normalizedSymbol, pattern, primaryColorSpan, boldSpan);

        }

        @Override
        protected void onRowClicked() {
            // NO_POSITION means the holder has no current adapter position, and the click is
            // ignored.
            if (getPosition() != RecyclerView.NO_POSITION) {
                ExpandableContractItem item = (ExpandableContractItem) getAdapter().getItem(getPosition());
                // Picks the first filtered derivative. If the contract has no filtered
                // derivatives, get(0) throws.
                getAdapter().notifyDerivativeClicked(item.getContract(), item.getChildren().get(0).getDerivative(), false);
            }
        }

    }

    /**
     * {@link atws.shared.ui.BaseListAdapter.BaseViewHolder} implementation used to represent derivative
     * item in {@link RecyclerView}. It displays derivative name and, when allowed, a "plus" button.
     */
    public static class DerivativeViewHolder extends BaseViewHolder<DerivativeItem> {

        @Override
        public void bind(Object data)
        {
            bindItem((DerivativeItem)data);
        }

        private final TextView nameView;
        private final View plusButton;
        private final View rowContainer;

        DerivativeViewHolder(ViewGroup parent, LayoutInflater inflater, SelectContractAdapter adapter) {
            super(inflater.inflate(R.layout.query_contract_type_ahead_derivative, parent, false), adapter);
            this.nameView = itemView.findViewById(R.id.derivative_name);
            this.plusButton = itemView.findViewById(R.id.plus);
            this.rowContainer = itemView.findViewById(R.id.clickable_container);
        }

        public void bindItem(DerivativeItem item) {
            String derivativeName = item.getDerivativeName();
            nameView.setText(derivativeName);
            boolean restricted = item.isRestricted();
            rowContainer.setBackgroundResource(restricted ? restrictedBackground : enabledBackground);
            // Handlers look the item up by current position instead of capturing the bound item,
            // so a recycled holder acts on the row it now shows.
            rowContainer.setOnClickListener(this::onRowClicked);
            // The plus button needs both the flag and an exchange listed in localSearchTypes. When
            // it is hidden, a listener from an earlier bind may stay attached.
            if (item.isPlusAllowed() && ContractSearchAdapter.localSearchTypes.contains(item.getExchange())) {
                plusButton.setVisibility(View.VISIBLE);
                plusButton.setOnClickListener(this::onPlusClicked);
            } else {
                plusButton.setVisibility(View.GONE);
            }
        }

        private void onRowClicked(View v) {
            if (getPosition() != RecyclerView.NO_POSITION) {
                DerivativeItem item = (DerivativeItem) getAdapter().getItem(getPosition());
                getAdapter().notifyDerivativeClicked(item.getContract(), item.getDerivative(), false);
            }
        }

        private void onPlusClicked(View v) {
            if (getPosition() != RecyclerView.NO_POSITION) {
                DerivativeItem item = (DerivativeItem) getAdapter().getItem(getPosition());
                getAdapter().notifyDerivativeClicked(item.getContract(), item.getDerivative(), true);
            }
        }
    }

    /**
     * Special implementation of {@link DerivativeViewHolder}, used for the last derivative row of a {@link Contract}.
     * It adds the card offset to the bottom padding and colors its container by the parent contract's restricted state.
     */
    public static class SelectedDerivativeViewHolder extends DerivativeViewHolder {
        private final View container;

        SelectedDerivativeViewHolder(ViewGroup parent, LayoutInflater inflater, SelectContractAdapter adapter) {
            super(parent, inflater, adapter);
            // card_offset is added on top of itemView's own bottom padding and applied to
            // item_container.
            int paddingBottom = ResourceStrings.getDimensionPixelSize(R.dimen.card_offset);
            this.container = itemView.findViewById(R.id.item_container);
            container.setPadding(itemView.getPaddingStart(), itemView.getPaddingTop(), itemView.getPaddingEnd(), itemView.getPaddingBottom() + paddingBottom);
        }

        @Override
        public void bind(Object data)
        {
            bindItem((DerivativeItem)data);
        }

        @Override
        public void bindItem(DerivativeItem item) {
            super.bindItem(item);
            // This container uses the parent contract's restricted state, while super colors the
            // row by the derivative's own state.
            boolean restricted = item.getContract().isRestricted();
            container.setBackgroundResource(restricted ? restrictedBackground : enabledBackground);
        }
    }


    /**
     * Used for TRADING_PERMISSION_INACTIVE_VIEW, which is the last row of a non-revealed list when
     * a permission request exists.
     */
    public static class RevealAllViewHolder extends BaseViewHolder<TradingPermissionItem> {
        @Override
        public void bind(Object data)
        {
            bindItem((TradingPermissionItem)data);
        }

        RevealAllViewHolder(ViewGroup parent, LayoutInflater inflater, SelectContractAdapter adapter) {
            super(inflater.inflate(R.layout.query_contract_revel_all_search_result_row, parent, false), adapter);
            View container = itemView.findViewById(R.id.show_more_container);
            // Horizontal padding is removed and vertical padding is kept.
            container.setPadding(0, container.getPaddingTop(), 0, container.getPaddingBottom());
        }

        @Override
        protected void onRowClicked() {
            // keep the currently expanded rows expanded in revealed mode
            getAdapter().applyExpandedPositions(getAdapter().getExpandedPositions());
        }

        /**
         * Nothing depends on the item; the click is handled in onRowClicked.
         */
        public void bindItem(TradingPermissionItem item) {}
    }

    public static class TradingPermissionViewHolder extends BaseViewHolder<TradingPermissionItem> {
        private final TextView permissionLink;

        @Override
        public void bind(Object data)
        {
            bindItem((TradingPermissionItem)data);
        }

        TradingPermissionViewHolder(ViewGroup parent, LayoutInflater inflater, SelectContractAdapter adapter) {
            super(inflater.inflate(R.layout.query_contract_trading_permissons_row, parent, false), adapter);
            View container = itemView.findViewById(R.id.trading_permission_row_container);
            container.setPadding(0, container.getPaddingTop(), 0, container.getPaddingBottom());
            this.permissionLink = itemView.findViewById(R.id.permission_request_link);
            // The link text is built once per holder, with the theme accent color passed into the
            // string resource as hex.
            permissionLink.setText(Html.fromHtml(ResourceStrings.getString(R.string.REQUEST_TRADING_PERMISSION, ColorHex.toHex(ViewUtils.getThemeColor(itemView.getContext(), R.attr.colorAccent)))));
        }

        public void bindItem(TradingPermissionItem item) {
            // The listener is set on each bind because the account comes from the bound item.
            permissionLink.setOnClickListener(v -> onLinkClicked(item, v));
        }

        private void onLinkClicked(TradingPermissionItem item, View view) {
            getAdapter().openTradingPermissionSettings(item.getAccount());
        }
    }

    /**
     * Base abstract class for BaseViewHolders. It contains some common field references which are used by multiple child
     * classes.
     */
    public static abstract class BaseViewHolder<D> extends atws.shared.ui.BaseListAdapter.BaseViewHolder<D> {
        /**
         * Drawable resource ids shared by all row holders for the enabled and restricted
         * backgrounds.
         */
        final int enabledBackground = R.drawable.enabled_sec_type_row_background;
        final int restrictedBackground = R.drawable.restricted_sec_type_row_background;

        BaseViewHolder(View itemView, SelectionAdapter adapter) {
            super(itemView, adapter);
        }

        protected SelectContractAdapter getAdapter() {
            // The cast holds because every holder here is constructed with a
            // SelectContractAdapter.
            return (SelectContractAdapter) adapter;
        }
    }


}
