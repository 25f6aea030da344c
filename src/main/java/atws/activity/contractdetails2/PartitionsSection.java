package atws.activity.contractdetails2;

import android.view.ViewGroup;

import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The heading of the partitions of the contract's position (the partition sections follow it);
 * shown while there are partitions.
 */
public class PartitionsSection extends RegularPortfolioAdapter {

    public PartitionsSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo, boolean expanded) {
        super(PersistentAccess.PARTITIONS.id(), container, host, contractInfo, R.layout.contract_details_panel, expanded);
        setTableVisible(!host.record().partitionAllocations().isEmpty());
    }

    @Override
    protected void bindData(Object data) {
    }
}
