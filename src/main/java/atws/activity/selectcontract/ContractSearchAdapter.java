/*
 * Lists contract search results as cards of security-type rows, optionally preceded by
 * local-search rows and followed by a show-more or trading-permission row, all between the base
 * adapter's header spacer and footer. setItems is the entry point: it drops restricted contracts
 * unless showAll is set, records which contracts have a stock detail for local search, and may
 * open the only result at once. getItemCount, getItemViewType and bindExtraViewHolder must agree
 * on one row layout, derived from filteredItems, matchedPositions, searchText and
 * hasRestrictedItems. Clicks lead to the activity's contract selection, its local-search exits or
 * its trading-permission settings.
 */
package atws.activity.selectcontract;

import colors.ColorHex;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.control.Control;

import utils.AppLog;
import utils.ContractPredicate;
import common.Lists;

import atws.app.R;

import atws.shared.activity.selection.ContractSelection;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.ActivityModel;
import contract.Contract;
import contract.ContractDetail;
import contract.ContractInfo;
import contract.SecTypeConstants;

public class ContractSearchAdapter extends BaseContractAdapter<Contract> {

	/**
	 * These extra view types continue after the base adapter's header, footer and card types,
	 * which use 0 to 2.
	 */
	private static final int TYPE_LOCAL_SEARCH_VIEW = 3;
	private static final int TYPE_SHOW_MORE_RESULTS_VIEW = 4;
	private static final int TYPE_TRADING_PERMISSION_VIEW = 5;

    /**
     * Contracts actually shown as cards. It is null when the last list given to setItems was null
     * or empty, which makes getItemCount return 0. It can differ from getItems(), which keeps the
     * full list used by local-search rows and the show-more button.
     */
    private List<Contract> filteredItems;

    /**
     * Set to true only in setItems when the single result is opened automatically; nothing in this
     * class resets it.
     */
    private boolean autoSelected;

	public boolean isAutoSelected() {
		return autoSelected;
	}

	/**
	 * True when any contract reports hasRestrictions; it adds one row just above the footer.
	 */
	private boolean hasRestrictedItems;
	private final String searchText;
	private final boolean localSearchEnabled;
	private final String headerSubtitle;
	private final boolean allowAdd;

	private final int restrictedColor;
	private final int defaultColor;

	/**
	 * Indices into the full item list, not into filteredItems, of contracts that have at least one
	 * stock detail; each index becomes one local-search row.
	 */
	private final ArrayList<Integer> matchedPositions = new ArrayList<Integer>();

	/**
	 * Once true it stays true: setItems keeps restricted contracts, cards pass it to
	 * getVisibleTypes, and the row above the footer becomes the trading-permission link.
	 */
	private boolean showAll;

    private final ContractSearchAdapter.ShowAllCallback showAllListener;

	/**
	 * Constructor
	 *
	 * @param activity           activity.
	 * @param searchText         search text.
	 * @param localSearchEnabled specified if local search functionality is enabled.
	 * @param headerSubtitle     the header subtitle.
	 * @param allowAdd           the allow add.
	 */
	public ContractSearchAdapter(QueryContractActivity activity, String searchText, boolean localSearchEnabled, String headerSubtitle, boolean allowAdd, boolean showAll, ShowAllCallback showAllListener) {
		super(activity);
		this.searchText = searchText;
		this.localSearchEnabled = localSearchEnabled;
		this.headerSubtitle = headerSubtitle;
		this.allowAdd = allowAdd;
		this.restrictedColor = ViewUtils.resolveColor(activity, R.attr.restricted_sec_type_bg);
		this.defaultColor = ResourceStrings.getColor(R.color.transparent_black);
		this.showAll = showAll;
        this.showAllListener = showAllListener;
	}

	/**
	 * Sets the items to show in this adapter
	 *
	 * @param items the items to show
	 */
	@Override
	public void setItems(List<Contract> items) {
        // Both values are recomputed on every call, so an earlier list cannot leave stale
        // filtering or a stale restricted row behind.
        filteredItems = null;
        hasRestrictedItems = false;
		if (!AppLog.isNullOrEmpty(items)) {
            filteredItems = new ArrayList<>();
            for (Contract c : items) {
                if (showAll) {
                    filteredItems.add(c);
                } else if (!c.isRestricted()) {
                    filteredItems.add(c);
                }
                // Checked for every contract, whether kept or filtered out, so the extra row can
                // appear even when showAll is already set.
                if (c.hasRestrictions()) {
                    hasRestrictedItems = true;
                }
            }
            // When every contract was filtered out, the full list is shown instead and showAll is
            // switched on, which also notifies showAllListener; for example, two restricted
            // contracts give two cards rather than an empty list.
            if (filteredItems.isEmpty()) {
                showAllItems(items);
			}
		}

		// The base adapter keeps the unfiltered list; getItems() returns it for local-search rows
		// and the show-more button.
		super.setItems(items);

		if (localSearchEnabled) {
			// Cleared only here, so with local search disabled the list stays empty and never adds
			// rows.
			matchedPositions.clear();
			ContractPredicate<ContractDetail> searchPredicate = ContractSearchAdapter::matchesLocalSearch;
			if (!AppLog.isNullOrEmpty(items)) {
				for( int i = 0; i < items.size(); i++ ) {
					// A contract matches if any of its details is a stock: items [A(stock),
					// B(option), C(future, stock)] give positions 0 and 2.
					if( Lists.indexOf( items.get( i ).getDetails(), searchPredicate ) != -1 ) {
						matchedPositions.add( i );
					}
				}
			}
        }
        // Auto-opens the only result when the search is sent only on Enter (type-ahead search is
        // off, so the user saw no list). This is skipped once showAll is set, including by the
        // empty-filter fallback above. With futures disambiguation on, a stock or future detail
        // blocks it, and more than one detail always blocks it.
        if (!showAll
                && !Control.getInstance().getReadOnlyState().isTypeAheadEnabled()
                && !AppLog.isNullOrEmpty(filteredItems)
                && filteredItems.size() == 1) {
            List<ContractDetail> details = filteredItems.get(0).getDetails();
            boolean stockOrFuture = false;
            if (Control.getInstance().getReadOnlyState().isAllowFuturesDisambiguation() == true) {
                int posStk = Lists.indexOf(details, new Contract.SecTypeFilter(SecTypeConstants.Stock));
                int posFuture = Lists.indexOf(details, new Contract.SecTypeFilter(SecTypeConstants.Future));
                stockOrFuture = (posStk != -1 || posFuture != -1);
            }
            if (details.size() == 1 && !stockOrFuture) {
				autoSelected = true;
				// The finish-pending flag is set on the subscription before openInstrument selects
				// the contract.
				getActivity().subscription().setFinishPending(true);
                openInstrument(filteredItems.get(0), details.get(0), false);
            }
        }
    }

	private static boolean matchesLocalSearch(ContractDetail detail) {
		return ContractInfo.STOCK.matches(detail.getSecType());
	}

    /**
     * Sec type keys for which card rows show the plus button when allowAdd is set;
     * ContractCardViewHolder checks each detail's sec type against it.
     */
    public static final List<String> localSearchTypes = new ArrayList<>(Arrays.asList(
            ContractInfo.OPTION.getKey(), ContractInfo.STOCK.getKey(), ContractInfo.FUTURE.getKey(), ContractInfo.FUTURE_OPTION.getKey(), ContractInfo.WARRANT.getKey(),
            ContractInfo.CFD.getKey(), ContractInfo.BOND.getKey(), ContractInfo.FUND.getKey(), ContractInfo.FOREX.getKey()));

    /**
     * Shared by the empty-filter fallback and the show-more button. It does not refresh the list,
     * so a caller outside setItems must notify the adapter, as the show-more click does.
     */
    private void showAllItems(List<Contract> items) {
        filteredItems = items;
        showAll = true;
        showAllListener.onShowAll();
	}

	@Override
	public int getItemCount() {
		// Header and footer count as 2, plus one row per filtered contract, the local-search rows
		// and one restricted row. Example: 3 contracts, search text set, local search off,
		// restricted items present gives 3 + 3 + 1 = 7 rows: header 0, local-search row 1, cards 2
		// to 4, restricted row 5, footer 6. With local search on and 2 matches, the middle term is
		// 2 + 2 instead.
		if (filteredItems == null)
			return 0;
		else
			return filteredItems.size() + (searchText != null ? (localSearchEnabled ? 2 + matchedPositions.size() : 3) : 2) + (hasRestrictedItems ? 1 : 0);
	}

	@Override
	public int getItemViewType(int position) {
		// Header and footer are checked first, then the restricted row just above the footer, so
		// the ranges below only cover the middle rows.
		if (position == 0) {
			return TYPE_HEADER_VIEW;
		} else if (position == getItemCount() - 1) {
			return TYPE_FOOTER_VIEW;
		} else if (position == getItemCount() - 2 && hasRestrictedItems) {
			return showAll ? TYPE_TRADING_PERMISSION_VIEW : TYPE_SHOW_MORE_RESULTS_VIEW;
		} else if (searchText != null && localSearchEnabled) {
			// Positions 1 to matchedPositions.size() are local-search rows; with no matches, every
			// middle row is a card.
			if (position < matchedPositions.size() + 1)
				return TYPE_LOCAL_SEARCH_VIEW;
			else
				return TYPE_CARD_VIEW;
		} else {
			// Without local search, a non-null searchText still adds a single local-search row at
			// position 1.
			if (searchText != null && position == 1)
				return TYPE_LOCAL_SEARCH_VIEW;
			else
				return TYPE_CARD_VIEW;
		}
	}

	@Override
	protected RecyclerView.ViewHolder createExtraViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case TYPE_LOCAL_SEARCH_VIEW:
				return new LocalSearchViewHolder(getInflater().inflate(R.layout.query_contract_local_search_card, parent, false));
			case TYPE_SHOW_MORE_RESULTS_VIEW:
				return new ShowMoreViewHolder(getInflater().inflate(R.layout.query_contract_revel_all_search_result_row, parent, false));
			case TYPE_TRADING_PERMISSION_VIEW:
				return new TradingPermissionViewHolder(getInflater().inflate(R.layout.query_contract_trading_permissons_row, parent, false), this);
			default:
				return new ContractCardViewHolder(getInflater().inflate(R.layout.query_contract_card, parent, false), allowAdd);
		}
	}

	/**
	 * Called from TradingPermissionViewHolder with the permission tag of the first filtered
	 * contract; it does nothing when there is no activity.
	 */
	private void openTradingPermissionSettings(String requiredTag) {
		QueryContractActivity activity = getActivity();
		if (activity != null) {
			activity.showTradingPermissionSettings(requiredTag);
		}
	}

	/**
	 * Saves the contract to recent instruments, then sets return-on-exit on the shared contract
	 * selection, resets it and selects the contract and detail, in that order; isAdd is passed
	 * through unchanged.
	 */
	private void openInstrument(Contract contract, ContractDetail contractDetail, boolean isAdd) {
		getActivity().saveToRecentInstruments(contract.getSymbol(), contract.getCompanyName());

		ContractSelection cs = getActivity().subscription().getContractSelection();
		cs.setReturnOnExit(getActivity().getReturnOnExit());
		cs.reset();
		cs.select(contract, contractDetail,isAdd);
	}

	/**
	 * Captures the contract, detail and add flag at bind time; every bind creates a fresh
	 * listener, so a recycled row never acts on its old contract.
	 */
	private class InstrumentClickListener implements View.OnClickListener {
		private final Contract contract;
		private final ContractDetail detail;
		private final boolean plus;

		public InstrumentClickListener(Contract contract, ContractDetail contractDetail, boolean isAdd) {
			this.contract = contract;
			this.detail = contractDetail;
			plus = isAdd;
		}

		@Override
		public void onClick(View v) {
			openInstrument(contract, detail, plus);
        }
    }

	@Override
	protected void bindExtraViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The position here is already zero-based past the header. The show-more row has nothing
        // to bind, because its click handler is set in its constructor.
        if (viewHolder.getItemViewType() == TYPE_SHOW_MORE_RESULTS_VIEW) {
            return;
        }
        if (viewHolder.getItemViewType() == TYPE_TRADING_PERMISSION_VIEW) {
            // The trading-permission row always uses the permission tag of the first filtered
            // contract.
            Contract item = filteredItems.get(0);
			((TradingPermissionViewHolder) viewHolder).bind(item);
        } else if (searchText != null && localSearchEnabled) {
			// Local-search rows map through matchedPositions into the full item list, and card
			// indices are shifted down by the match count; with 2 matches, index 3 shows
			// filteredItems.get(1).
			if( position < matchedPositions.size() ) {
				Contract result = getItems().get( matchedPositions.get( position ) );
				((LocalSearchViewHolder) viewHolder).bind( searchText, result.getSymbol() + " " + result.getExchange(),
						new ActivityModel( result.getConid(), result.getExchange() ).toString() );
			} else {
				((ContractCardViewHolder) viewHolder).bind( filteredItems.get( position - matchedPositions.size() ), getInflater() );
			}
		} else {
			// Index 0 is the single local-search row when searchText is set, so cards are shifted
			// by one; without searchText, the index maps straight into filteredItems.
			if (position == 0 && searchText != null) {
				((LocalSearchViewHolder) viewHolder).bind(searchText, headerSubtitle);
			} else {
				((ContractCardViewHolder) viewHolder).bind(filteredItems.get(searchText != null ? position - 1 : position), getInflater());
			}
		}
	}

	/**
	 * View holder with a button that reveals all results.
	 */
	private class ShowMoreViewHolder extends RecyclerView.ViewHolder {
		ShowMoreViewHolder(View itemView) {
			super(itemView);
			// Reveals restricted contracts from the full list and rebuilds all rows, which turns
			// this row into the trading-permission link.
			itemView.findViewById(R.id.show_more_results).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAllItems(getItems());
                    notifyDataSetChanged();
				}
			});
        }
    }

	/**
	 * View holder for contract item.
     */
	private class ContractCardViewHolder extends RecyclerView.ViewHolder {
		private final View companyHeader;
		private final TextView symbolView;
		private final TextView companyView;
		private final TextView exchangeView;
		private final LinearLayout derivativesList;
		private final boolean allowAdd;

		private final View topMargin;
		private final View bottomMargin;

		private final int enabledBackground;
		private final int restrictedBackground;


		/**
		 * Constructor
		 *
		 * @param itemView contract card view.
		 */
		public ContractCardViewHolder(View itemView, boolean allowAdd) {
			super(itemView);
			companyHeader = itemView.findViewById(R.id.company_header);
			symbolView = itemView.findViewById(R.id.symbol);
			companyView = itemView.findViewById(R.id.company);
			ViewUtils.setAccessibility(companyView, R.string.COMPANY, "COMPANY");

			exchangeView = itemView.findViewById(R.id.exchange);
			derivativesList = itemView.findViewById(R.id.derivativesList);
			ViewUtils.setAccessibility(derivativesList, R.string.DERIVATIVES_LIST, "DERIVATIVES_LIST");
			this.allowAdd = allowAdd;

			topMargin = itemView.findViewById(R.id.derivative_list_top_margin);
			bottomMargin = itemView.findViewById(R.id.derivative_list_bottom_margin);
			enabledBackground = R.drawable.enabled_sec_type_row_background;
			restrictedBackground = R.drawable.restricted_sec_type_row_background;
		}

		private int iconFor(ContractDetail details) {
			return ViewUtils.getSecTypeIcon(ContractInfo.fromKey(details.getSecType()), SecTypeConstants.fromCode(details.getTypeCode()));
		}

		public void bind(Contract contract, LayoutInflater inflater) {
			// set company
			String company = contract.getCompanyName();
			if (company == null) {
				String description = contract.getDescription();
				if (description != null) {
					company = description;
				}
			}
			companyView.setText(company);

			// set symbol & exchange
			String symbol = contract.getSymbol();
			symbolView.setText(ViewUtils.formatSymbol(symbol));
			ViewUtils.setAccessibilityText(symbolView, symbol, "SYMBOL");

			String exchange = contract.getExchange();
			exchangeView.setText(exchange);
			ViewUtils.setAccessibilityText(exchangeView, exchange, "EXCHANGE");

			// Symbol and exchange are hidden together only when both are null or empty; otherwise
			// both stay visible, even if one is blank.
			if ((symbol == null || symbol.length() == 0) && (exchange == null || exchange.length() == 0)) {
				exchangeView.setVisibility(View.GONE);
				symbolView.setVisibility(View.GONE);
			} else {
				exchangeView.setVisibility(View.VISIBLE);
				symbolView.setVisibility(View.VISIBLE);
			}

			if (!contract.isRestricted()) {
				companyHeader.setBackgroundResource(enabledBackground);
			} else {
				companyHeader.setBackgroundResource(restrictedBackground);
			}

			// Which detail types are shown depends on showAll, so revealing all results can change
			// the rows inside existing cards.
			List<ContractDetail> details = Contract.filterDetails(contract.getVisibleTypes(showAll), contract.getDetails());

			// With no visible details, the rows are cleared and the method returns before any row
			// or header listener is set.
			if (details.size() < 1) {
				AppLog.err("No section in TypeGroupSubsection. It is really weird.");
				derivativesList.removeAllViews();
				return;
			}

			// Reuses existing row views and only adds or removes the difference. With 5 children
			// and 2 details, childDiff is -3 and views 2 to 4 are removed; with 2 children and 5
			// details, 3 rows are inflated.
			int childDiff = details.size() - derivativesList.getChildCount();
			if (childDiff < 0) {
				derivativesList.removeViews(derivativesList.getChildCount() + childDiff, childDiff * -1);
			}
			while (childDiff > 0) {
				LinearLayout child = (LinearLayout) inflater.inflate(R.layout.query_contract_card_item, null);
				derivativesList.addView(child);
				childDiff--;
			}

			for (int i = 0; i < details.size(); i++) {
				ContractDetail detail = details.get(i);
				LinearLayout child = (LinearLayout) derivativesList.getChildAt(i);
				boolean restricted = detail.isRestricted();

				child.setBackgroundResource(restricted ? restrictedBackground : enabledBackground);
				if (i == 0) {
					// The margins above and below the rows take the restricted color from the
					// first and last detail respectively, and the transparent default otherwise.
					topMargin.setBackgroundColor(restricted ? restrictedColor : defaultColor);
				}
				if (i == details.size() - 1) {
					bottomMargin.setBackgroundColor(restricted ? restrictedColor : defaultColor);
				}
                TextView itemText = child.findViewById(R.id.item_txt);
                String secTypeDescrRawTxt = detail.getSecTypeDescription();
                String descr = detail.getSecType();
                // For combo details, the accessibility id is picked by matching the localized
                // description against known combo labels. It falls back to the detail's
                // description key when that is non-empty; other types keep their sec type.
                if( AppLog.areEqual( descr, ContractInfo.COMBO.toString() ) ) {
                    if( AppLog.areEqual( ResourceStrings.getString( R.string.FUTURES_SPREAD ), secTypeDescrRawTxt ) ) {
						descr = "FUT_SPREAD";
					} else if( AppLog.areEqual( ResourceStrings.getString( R.string.SPREAD_TEMPLATE ), secTypeDescrRawTxt ) ) {
						descr = "SPREAD_TEMPLATE";
					} else if( AppLog.areEqual( ResourceStrings.getString( R.string.FUTURES_OPTION_CHAIN ), secTypeDescrRawTxt ) ) {
						descr = "FUTURES_OPTION_CHAIN";
					} else if( AppLog.areEqual( ResourceStrings.getString( R.string.OPTION_CHAIN_COMBO_BUILDER ), secTypeDescrRawTxt ) ) {
						descr = "OPTION_CHAIN_COMBO_BUILDER";
					} else if( AppLog.isNotEmpty( detail.getDescriptionKey() ) ) {
						descr = detail.getDescriptionKey();
					}
				}
                itemText.setText(secTypeDescrRawTxt);
                ViewUtils.setAccessibilityText( itemText, secTypeDescrRawTxt, descr );

				ImageView itemIcon = child.findViewById(R.id.item_img);
				itemIcon.setImageResource(iconFor(detail));

				// A row click opens the detail. The plus button, shown only when allowAdd is set
				// and the sec type is in localSearchTypes, opens the detail with the add flag.
				child.setOnClickListener(new InstrumentClickListener(contract, detail, false));
				View plus = child.findViewById(R.id.plus);
				if(allowAdd && localSearchTypes.contains( detail.getSecType() ) ) {
					plus.setVisibility(View.VISIBLE);
					plus.setOnClickListener(new InstrumentClickListener(contract, detail, true));
				} else {
					plus.setVisibility(View.GONE);
				}
			}
			companyHeader.setOnClickListener(new InstrumentClickListener(contract, details.get(0), false));
		}
	}

	/**
	 * View holder for local search item.
     */
	private class LocalSearchViewHolder extends RecyclerView.ViewHolder {
		private final TextView textView;
        /**
         * When set, a click exits by this id instead of by text; each bind clears it, so a
         * recycled row does not keep an old id.
         */
        private String conid;
        private String localSearchText;

		/**
		 * Constructor
		 *
		 * @param itemView local search item view.
		 */
		public LocalSearchViewHolder(View itemView) {
			super(itemView);
			textView = itemView.findViewById(R.id.text);
			itemView.setOnClickListener(this::onItemClick);
		}

		private void onItemClick(View v) {
			exitWithSearch();
		}

        public void bind(String format, String subtitle) {
            // The search text acts as the format string and receives the upper-cased subtitle, so
            // subtitle must not be null.
            textView.setText(String.format(format, subtitle.toUpperCase()));
            localSearchText = subtitle;
            conid = null;
        }

        public void bind(String format, String subtitle, String conid) {
            // Must run before conid is assigned, because the two-argument bind clears it.
            bind(format, subtitle);
            this.conid = conid;
        }

        private void exitWithSearch() {
            if (conid != null) {
                getActivity().exitActivityForLocalSearchByConidEx(conid);
            } else {
                getActivity().exitActivityForLocalSearch(localSearchText);
            }
        }
    }

    /**
     * Static, so it holds the adapter explicitly to reach openTradingPermissionSettings.
     */
    private static class TradingPermissionViewHolder extends RecyclerView.ViewHolder {
		private final TextView linkView;
		private final ContractSearchAdapter adapter;

		TradingPermissionViewHolder(View itemView, ContractSearchAdapter adapter) {
			super(itemView);
			this.adapter = adapter;
			linkView = itemView.findViewById(R.id.permission_request_link);
			String prefsLinkTxt = ResourceStrings.getString(R.string.REQUEST_TRADING_PERMISSION, ColorHex.toHex(ViewUtils.resolveColor(itemView.getContext(), R.attr.colorAccent)));
			linkView.setText(Html.fromHtml(prefsLinkTxt));
		}

		/**
		 * The listener is replaced on every bind and reads the permission tag only when clicked.
		 */
		void bind(Contract selectedContract) {
			linkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.openTradingPermissionSettings(selectedContract.getPermissionTag());
				}
			});
        }
    }

	/**
	 * Notified whenever showAllItems switches to the full list, whether from setItems or from the
	 * show-more button.
	 */
	public interface ShowAllCallback {

		void onShowAll();
	}
}
