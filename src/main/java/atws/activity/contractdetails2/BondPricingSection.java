package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import atws.shared.resources.ResourceStrings;
import contract.ContractInfo2;

/**
 * A bond section of contract details: the bond's prices and yields, shown by the bond web app once activated.
 */
public class BondPricingSection extends ContractDetailsPanel {
    public BondPricingSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.BONDS.id() + ".BondPricingSection", container, host, contractInfo, R.layout.fund_description, ResourceStrings.getString(R.string.CD_BOND_PRICING));
    }
}
