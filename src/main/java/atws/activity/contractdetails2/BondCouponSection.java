package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import atws.shared.resources.ResourceStrings;
import contract.ContractInfo2;

/**
 * A bond section of contract details: the bond's coupon, coupons a year and the next coupon's date.
 */
public class BondCouponSection extends ContractDetailsPanel {
    public BondCouponSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.BONDS.id() + ".BondCouponSection", container, host, contractInfo, ContractDetailsConfig.BOND_COUPONS, ResourceStrings.getString(R.string.CD_BOND_COUPONS));
    }
}
