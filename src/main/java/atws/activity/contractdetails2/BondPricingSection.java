package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import atws.shared.resources.ResourceStrings;
import contract.ContractInfo2;

/**
 * A bond section of contract details: the bond's yields to maturity at its last, bid and ask prices.
 */
public class BondPricingSection extends ContractDetailsPanel {
    public BondPricingSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.BONDS.id() + ".BondPricingSection", container, host, contractInfo, ContractDetailsConfig.BOND_PRICING, ResourceStrings.getString(R.string.CD_BOND_PRICING));
    }
}
