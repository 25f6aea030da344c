package atws.activity.selectcontract.adapter;

import java.util.List;

import contract.Contract;
import contract.ContractDetail;

/**
 * Basic item displayed in Query Contract list. It represents one derivative variant ({@link ContractDetail})
 * of a {@link Contract} object.
 */
public class DerivativeItem implements SelectContractItem {
    private final ContractDetail derivative;
    private final Contract contract;
    private final boolean plusAllowed;
    /**
     * Set by ExpandableContractItem: DERIVATIVE_LAST_ITEM_VIEW for the last filtered derivative of
     * a contract, DERIVATIVE_ITEM_VIEW for the rest.
     */
    private final int viewType;

    /**
     * @param contract Parent {@link Contract} object for this item.
     * @param derivativeDetail Contract detail variant represented by this class.
     * @param showPlusForThis If true, "plus" button may be visible on this item's row
     * @param viewType Type of view to be used in RecyclerView to display this item. @see {@link SelectContractAdapter}
     */
    DerivativeItem(Contract contract, ContractDetail derivativeDetail, boolean showPlusForThis, int viewType) {
        // None of the arguments are checked, so the delegating getters below throw if
        // derivativeDetail is null.
        this.derivative = derivativeDetail;
        this.contract = contract;
        this.plusAllowed = showPlusForThis;
        this.viewType = viewType;
    }

    ContractDetail getDerivative() {
        return derivative;
    }

    Contract getContract() {
        return contract;
    }

    boolean isPlusAllowed() {
        return plusAllowed;
    }

    String getDerivativeName() {
        return derivative.getDerivativeName();
    }

    String getExchange() {
        return derivative.getExchange();
    }

    boolean isRestricted() {
        return derivative.isRestricted();
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    /**
     * A derivative row is a leaf: it has no children, and getChildCount reports zero.
     */
    @Override
    public List getChildren() {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
