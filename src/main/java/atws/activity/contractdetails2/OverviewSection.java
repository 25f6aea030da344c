package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The overview section of contract details: the contract's description, type, exchange, currency
 * and id.
 */
public class OverviewSection extends ContractDetailsPanel {
    public OverviewSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.OVERVIEW, container, host, contractInfo, ContractDetailsConfig.OVERVIEW);
    }
}
