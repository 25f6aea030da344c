package atws.activity.selectcontract.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import contract.Contract;
import contract.ContractDetail;

/**
 *
 * Special kind of wrapper for {@link Contract} object, presenting main Contract object, and list of all its secType
 * variants ("derivatives"). Derivative objects are represented by {@link DerivativeItem} objects.
 * This object is displayed in RecyclerView in special kind of "ExpandableRow" view. It shows Contract details, and list
 * of "derivatives" under it.
 */
public class ExpandableContractItem implements SelectContractItem<DerivativeItem> {
    private final Contract contract;
    private final Pattern pattern;
    private final List<DerivativeItem> derivatives;
    private final boolean plusAllowed;

    /**
     * @param contract Related {@link Contract}. Information about this contract will be shown under "header" row
     * in "ExpandableRow" view. List of its derivatives will be shown under this value
     * @param pattern Pattern provided by user for search operation
     * @param showPlusInDerivatives If true, "plus" button may be visible on derivative rows
     * @param expandWhenCreated If true, the full list of derivatives is populated
     */
    ExpandableContractItem(Contract contract, Pattern pattern, boolean showPlusInDerivatives, boolean expandWhenCreated) {
        this.contract = contract;
        this.pattern = pattern;
        // Created once and only cleared and refilled afterwards, so callers holding the
        // getChildren list see later expansions.
        this.derivatives = new ArrayList<>();
        this.plusAllowed = showPlusInDerivatives;
        // Must run after plusAllowed is assigned, because every DerivativeItem copies that flag.
        populateDerivatives(expandWhenCreated);
    }

    public Pattern getPattern() {
        return this.pattern;
    }

    public String getExchange() {
        return this.contract.getExchange();
    }

    public String getCompanyName() {
        return this.contract.getCompanyName();
    }

    public String getSymbol() {
        return this.contract.getSymbol();
    }

    public Contract getContract() {
        return contract;
    }

    public boolean isRestricted() {
        return this.contract.isRestricted();
    }

    @Override
    public List<DerivativeItem> getChildren() {
        return this.derivatives;
    }

    @Override
    public int getChildCount() {
        return getChildren().size();
    }

    /**
     * Immediately populates all {@link DerivativeItem} with complete list of available derivatives
     */
    void expandAll() {
        populateDerivatives(true);
    }

    private void populateDerivatives(boolean expandFully) {
        // Clearing first makes expandAll replace the children instead of appending a second copy.
        this.derivatives.clear();
        List<ContractDetail> source = contract.getDerivatives(expandFully);
        // Only derivatives that pass the contract's own filter types become rows.
        List<ContractDetail> filtered = Contract.filterDerivatives(source, contract.getFilterTypes());
        for (int i = 0; i < filtered.size(); i++) {
            ContractDetail derivative = filtered.get(i);
            // Example: with 3 filtered derivatives, indices 0 and 1 get DERIVATIVE_ITEM_VIEW and
            // index 2 gets DERIVATIVE_LAST_ITEM_VIEW. If none pass the filter, the item has no
            // children.
            boolean isLast = i == filtered.size() - 1;
            int viewType = isLast ? SelectContractAdapter.DERIVATIVE_LAST_ITEM_VIEW : SelectContractAdapter.DERIVATIVE_ITEM_VIEW;
            this.derivatives.add(new DerivativeItem(contract, derivative, plusAllowed, viewType));
        }
    }

    @Override
    public int getViewType() {
        return SelectContractAdapter.EXPANDABLE_VIEW;
    }
}
