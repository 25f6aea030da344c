package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import atws.shared.resources.ResourceStrings;
import contract.ContractInfo2;

/**
 * A bond section of contract details: the bond's details, shown by the bond web app once activated.
 */
public class BondDetailsSection extends ContractDetailsPanel {
    public BondDetailsSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.BONDS.id() + ".BondDetailsSection", container, host, contractInfo, R.layout.fund_description, ResourceStrings.getString(R.string.BOND_DETAILS));
    }
}
