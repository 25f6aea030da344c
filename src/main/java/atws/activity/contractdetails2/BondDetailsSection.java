package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import atws.shared.resources.ResourceStrings;
import contract.ContractInfo2;

/**
 * A bond section of contract details: the bond's description, maturity, exchange, currency and id.
 */
public class BondDetailsSection extends ContractDetailsPanel {
    public BondDetailsSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.BONDS.id() + ".BondDetailsSection", container, host, contractInfo, ContractDetailsConfig.BOND_DETAILS, ResourceStrings.getString(R.string.BOND_DETAILS));
    }
}
