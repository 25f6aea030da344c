/*
 * RecyclerView adapter for contract search results. Its rows run: a selectors row, a header with
 * the result count, the contract rows, an optional "show more" row and, when collapsed, a bottom
 * section with a Select button. setContracts stores a snapshot and runs the Filter with the
 * current mode string. The filter either keeps all contracts or, in preview mode, trims the list
 * to previewLimit entries, keeping room for qualified contracts. publishResults then sets the mode
 * and both lists together and redraws. Row and plus clicks record the selected contract and tell
 * the listener, and the mode is saved to and restored from a Bundle.
 */
package atws.activity.selectcontract;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;
import utils.CryptoUtils;

import atws.activity.base.BottomSectionButtons;
import atws.app.R;
import atws.shared.activity.contracts.ContractSearch.ContractDetails;
import atws.shared.resources.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

public class ContractSelectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final String SHOW_CONTRACT_CONSTRAINT = "SHOW_CONTRACT_CONSTRAINT";
    private static final String SHOW_ALL_CONTRACTS = "SHOW_ALL_CONTRACTS";
    private static final String SHOW_LESS_CONTRACTS_IF_NEEDED = "SHOW_LESS_CONTRACTS_IF_NEEDED";

    /**
     * The contract rows on screen, replaced on each publish.
     */
    private final List<ContractDetails> visibleContracts = new ArrayList<>();
    /**
     * Full result list, copied from sourceContracts on each publish; the header count and
     * isAllContractsShown read it.
     */
    private final List<ContractDetails> allContracts = new ArrayList<>();
    /**
     * Volatile because performFiltering reads it on the filter's worker thread while setContracts
     * replaces it.
     */
    private volatile List<ContractDetails> sourceContracts = new ArrayList<>();
    /**
     * Holds one of the mode strings below, not search text. publishResults updates it.
     */
    private CharSequence filterConstraint;
    /**
     * Inflated once and reused as the view at position 0.
     */
    private ViewGroup selectorsView;
    private ContractDetails selectedContract;
    /**
     * Most contracts shown in preview mode.
     */
    private int previewLimit = 5;
    /**
     * When false, a bottom section row is added at the end.
     */
    private boolean expanded = true;
    private final ContractSelectListener listener;
    private final boolean showPlusButton;
    private final boolean instrumentMode;
    
    public interface ContractSelectListener {
        public void onContractSelected(ContractDetails contract);
        public void onContractPlusClicked(ContractDetails contract);    
        public void onSelectClicked();
    }

    private class BottomHolder extends RecyclerView.ViewHolder {

        private BottomHolder(View view) {
            super(view);
            new BottomSectionButtons( view, ResourceStrings.getString(R.string.SELECT).toUpperCase(), 
                    new Runnable() {

                        @Override
                        public void run() {
                            listener.onSelectClicked();
                        }
                    }, null, null);
            view.setBackground( null);
        }
    }

    private class ContractRowHolder extends RecyclerView.ViewHolder {

        private final View rowView;
        private final TextView primaryText;
        private final TextView secondaryText;
        private final View plusButton;
        
        private final boolean showPlus;
        
        private ContractRowHolder(View view, boolean isolatedMode) {
            super(view);
            rowView = view;
            primaryText = (TextView) view.findViewById(R.id.description_1);
            secondaryText = (TextView) view.findViewById(R.id.description_2);
            plusButton = view.findViewById( R.id.plus);
            showPlus = isolatedMode;

            rowView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is NO_POSITION while the holder is not tied to an adapter row;
                    // the click is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                    // getContract gives null for positions that are not contract rows.
                    selectedContract = getContract(getAdapterPosition()); 
                    listener.onContractSelected( selectedContract );
                }
             }
            );
            plusButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) { return; }
                    selectedContract = getContract(getAdapterPosition()); 
                    listener.onContractPlusClicked( selectedContract );

                }
            });
        }

        void bind(ContractDetails contractDetails) {
            domain.ContractDescriptor contract = contractDetails != null ? contractDetails.getContract() : null;

            // A null details object or contract shows NO_DATA and hides the second line and the
            // plus button.
            if (contract == null) {
                primaryText.setText(ResourceStrings.getString(R.string.NO_DATA));
                secondaryText.setVisibility(View.GONE);
                plusButton.setVisibility( View.GONE);
                return;    
            }
            
            String contractDescription = contract.getDescription();
            if( AppLog.isNotEmpty( contractDescription ) ) {
                // Primary text is the symbol, a space, and the processed description.
                primaryText.setText( contract.getSymbol() + " " + CryptoUtils.process( contractDescription ));
                contractDescription = contract.getSecondaryDescription();
                if( AppLog.isNotEmpty( contractDescription ) ) {
                    // The secondary description goes through CryptoUtils.process only when the
                    // contract has a qualifier; otherwise it is shown as is.
                    if( AppLog.isNotEmpty( contract.getQualifier() ) ) {
                        contractDescription = CryptoUtils.process( contractDescription );
                    }  
                    secondaryText.setText( contractDescription );
                    secondaryText.setVisibility( View.VISIBLE);
                } else {
                    secondaryText.setVisibility( View.GONE);
                }
            } else {
                // With no description, the details object's own string form is shown.
                primaryText.setText( contractDetails.toString() );
                secondaryText.setVisibility( View.GONE);
            }
            if (showPlus) {
                plusButton.setVisibility( View.VISIBLE);
            } else {
                plusButton.setVisibility( View.GONE);
            }
        }
    }
    
    private class HeaderHolder extends RecyclerView.ViewHolder {

        private final TextView resultsCaption;
        private HeaderHolder(View view, boolean instrumentMode) {
            super(view);
            ((TextView)view.findViewById(R.id.selectContractTitle)).setText(instrumentMode ? R.string.SELECT_INSTRUMENT : R.string.SELECT_CONTRACT);
            resultsCaption = (TextView) view.findViewById(R.id.resultsQtyCaption);
            resultsCaption.setVisibility(View.GONE);
        }

        void setResultsCount(int queryTotal) {
            // The caption shows only for more than one result: 1 hides it, 3 shows it formatted
            // with 3. The text is set either way.
            resultsCaption.setVisibility(queryTotal > 1 ? View.VISIBLE : View.GONE);
            resultsCaption.setText(ResourceStrings.getString(R.string.RESULTS, queryTotal));
        }
    }

    private class ShowMoreHolder extends RecyclerView.ViewHolder {

        private ShowMoreHolder(View view) {
            super(view);
            ((Button) view.findViewById( R.id.showMoreButton)).setOnClickListener( new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    showAllContracts();
                }
            });
        }
    }
    
    public ContractSelectListAdapter(Context context, ContractSelectListener listener, boolean attachPlusButton, boolean instrumentMode) {
        this.listener = listener;
        // The adapter starts in preview mode.
        filterConstraint = SHOW_LESS_CONTRACTS_IF_NEEDED;
        this.showPlusButton = attachPlusButton;
        
        // Inflated without a parent, so its layout params are set by hand.
        selectorsView = (ViewGroup) LayoutInflater.from( context).inflate(R.layout.contract_select_selectors, null);
        selectorsView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.instrumentMode = instrumentMode;
    }

    public ViewGroup getSelectorsView() {
        return selectorsView;
    }

    public void showAllContracts() {
        getFilter().filter( SHOW_ALL_CONTRACTS);
    }
    
    public boolean isAllContractsShown() {
        // All are shown in show-all mode, or when nothing was trimmed; for example, 4 contracts
        // with a limit of 5.
        return AppLog.areEqual(filterConstraint, ContractSelectListAdapter.SHOW_ALL_CONTRACTS) || (allContracts.size() == visibleContracts.size());
    }
    
    public ContractDetails getSelectedContract() {
        return selectedContract;
    }

    public void setExpanded( boolean isExpanded) {
        expanded = isExpanded;
        notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType(int listPosition) {
        // Types: 0 contract row, 1 selectors, 2 bottom section, 3 show more, 4 header. With 8
        // contracts trimmed to 5 and expanded, the count is 8: 0 selectors, 1 header, 2 to 6
        // contracts, 7 show more. Collapsed, the count is 9, with 7 show more and 8 the bottom
        // section.
        if (listPosition == 0) {
            return 1;
        } else if (listPosition == 1) {
            return 4;
        } else if (listPosition == getItemCount() - 1 && !expanded) {
            return 2; // COLLAPSED BOTTOM
        } else if (listPosition == getItemCount() - 1 && expanded  || listPosition == getItemCount() - 2 && !expanded ) {
            // When all are shown, this slot holds the last contract row instead of show more.
            return !isAllContractsShown() ? 3 : 0;
        } else {
            return 0;
        }
    }
    
    /*
     * plus 2 for the selectors and header rows
     * plus "show more" while not all contracts are shown
     * plus 1 for the bottom section when collapsed
     */
    @Override
    public int getItemCount() {
        // Example: 3 contracts, all shown, expanded gives 2 + 3 + 0 + 0 = 5 rows.
        return 2 + visibleContracts.size() + (isAllContractsShown() ? 0 : 1) + ( !expanded ? 1 : 0); 
    }
    
    public ContractDetails getContract(int listPosition) {
    	// Subtracting 2 skips the selectors and header rows; other row types give null.
    	return getItemViewType(listPosition) == 0 ? visibleContracts.get(listPosition - 2) : null;
    }

    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = null;
        switch( viewType) {
        case 0:
            rowView = LayoutInflater.from( parent.getContext() ).inflate(
                    R.layout.contract_select_list_row, parent, false);
            rowView.setLayoutParams( new RecyclerView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
            return new ContractRowHolder(rowView, showPlusButton);
        case 1:
            // Wraps the shared selectorsView in an anonymous holder, since RecyclerView.ViewHolder
            // is abstract.
            return new RecyclerView.ViewHolder(selectorsView) {};
        case 2:
            rowView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.bottom_section, parent, false);    
            return new BottomHolder( rowView);
        case 3:
            rowView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.contract_select_show_more, parent, false);    
            return new ShowMoreHolder(rowView);
            
        case 4:
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contract_select_list_header, parent, false);
            return new HeaderHolder(rowView, instrumentMode);
        default:
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only contract rows and the header need binding; the other holders set themselves up in
        // their constructors.
        switch( getItemViewType(position)) {
        case 0:
            ContractDetails contractDetails = getContract(position);
            if( contractDetails != null) {
                ((ContractRowHolder) holder).bind(contractDetails);
            }
            break;
        case 4:
            ((HeaderHolder)holder).setResultsCount(allContracts.size());
        break;
        }
    }

    public void setContracts(List<ContractDetails> contracts) {
        // Copied, so later changes to the caller's list do not reach the adapter. It is filtered
        // again under the current mode, so show-all survives new results.
        sourceContracts = new ArrayList<>( contracts );
        getFilter().filter( filterConstraint );
    }

    public void restoreState(Bundle state) {
        if( state != null) {
            // A missing key falls back to preview mode.
            filterConstraint = state.getString(SHOW_CONTRACT_CONSTRAINT, SHOW_LESS_CONTRACTS_IF_NEEDED);
            getFilter().filter(filterConstraint);
        }
    }

    public void saveState(Bundle state) {
        if( state != null) {
            // A null mode is saved as preview mode.
            state.putString( SHOW_CONTRACT_CONSTRAINT, filterConstraint != null ? filterConstraint.toString() : SHOW_LESS_CONTRACTS_IF_NEEDED);
        }
    }
    
    private final Filter contractFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // This runs on the filter's worker thread, so it works on the latest list snapshot
            // and the constraint passed in. Both are applied to the adapter on publish.
            List<ContractDetails> allContracts = sourceContracts;
            CharSequence filterConstraint = constraint;
            FilterResults filterResults = new FilterResults();
            List<ContractDetails> filteredItems = new ArrayList<ContractDetails>();
            
            if( AppLog.areEqual(filterConstraint, SHOW_ALL_CONTRACTS ) ) {
                filteredItems.addAll( allContracts );
            } else if (AppLog.areEqual( filterConstraint, SHOW_LESS_CONTRACTS_IF_NEEDED ) ) {
                // Example with limit 5 and 8 contracts, where only #7 has a qualifier: #1 to #5
                // are added, #6 is skipped, #7 replaces #5 and #8 is skipped, giving [1,2,3,4,7].
                // Each later qualified contract replaces the last slot again, so only the last one
                // stays.
                if (allContracts.size() > previewLimit) {
                    for (ContractDetails detail : allContracts) {
                        if (filteredItems.size() < previewLimit) {
                            filteredItems.add(detail);
                        } else {
                            if (detail.getContract() != null && AppLog.isNotEmpty( detail.getContract().getQualifier() ) ) {
                                filteredItems.remove(filteredItems.size() - 1);
                                // Adding at the current size appends to the end.
                                filteredItems.add(filteredItems.size(), detail);
                            }
                        }
                    }
                } else {    // list size <= previewLimit
                    filteredItems.addAll( allContracts);
                }
            } else {
                // An unknown mode shows every contract and logs the constraint.
                filteredItems.addAll( allContracts );
                AppLog.err("ContractSelectListAdapter.Filter: unknown filter-constraint=" + constraint);           
            }

            filterResults.values = filteredItems;
            filterResults.count = filteredItems.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // performFiltering always sets values, so the lists are replaced on every publish.
            if( results.values != null) {
                // The mode is set only here, on the main thread, so it always matches the lists on
                // screen.
                filterConstraint = constraint;
                allContracts.clear();
                allContracts.addAll( sourceContracts );
                visibleContracts.clear();
                visibleContracts.addAll( (List<ContractDetails>) results.values );
                notifyDataSetChanged();
                    
            }    
        }
    };

    @Override
    public Filter getFilter() {
        return contractFilter;
    }

}
