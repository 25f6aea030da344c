/*
 * Contract details panel that shows the fund_description layout for a contract, using the mutual
 * funds section's id and its saved expanded state.
 */
package atws.activity.mfunds;

import android.view.ViewGroup;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.ContractDetailsPanel;
import atws.app.R;
import atws.shared.persistent.PersistentAccess;

import contract.ContractInfo2;

public class FundDescriptionPanel extends ContractDetailsPanel {
    public FundDescriptionPanel(ViewGroup parent, ContractDetailsHost baseActivity, ContractInfo2 contract) {
        super(PersistentAccess.MUTUAL_FUNDS.id(), parent, baseActivity, contract, R.layout.fund_description, PersistentAccess.MUTUAL_FUNDS.expandedState());
    }
}
