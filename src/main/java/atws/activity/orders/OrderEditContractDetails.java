package atws.activity.orders;

import android.app.Activity;
import android.view.View;

import utils.AppLog;

import atws.activity.contractdetails.PricePanel;

import contract.ContractInfo2;

/**
 * Price panel for the order edit screen. The subtitle is the contract title captured at
 * construction, or the panel default when that title is empty.
 */
public class OrderEditContractDetails extends PricePanel {

    private String title;

    public OrderEditContractDetails(Activity parent, View container, ContractInfo2 contract, boolean loggedIn) {
        super(parent, container, describing(contract), loggedIn);
        title = contract.getTitle();
    }

    /** The contract as the panel describes it until its quote comes: without its name, which is the subtitle here. */
    private static ContractInfo2 describing(ContractInfo2 contract) {
        ContractInfo2 info = new ContractInfo2(contract.getSymbol(), contract.getSecType());
        info.setLocalSymbols(contract.getLocalSymbol(), contract.getBaseSymbol(), contract.getBaseLocalSymbol());
        info.setListing(contract.exchange(), contract.longDescription(), contract.hasOptions());
        return info;
    }

    /** The order the ticket shows changed (a modify): the subtitle describes it as it is now. */
    void setTitle(String title) {
        this.title = title;
        updateDescription();
    }

    @Override
    protected String getSubtitle() {
        return AppLog.isNotEmpty(title) ? title : super.getSubtitle();
    }

}
