package atws.activity.contractdetails2;

import android.view.ViewGroup;
import android.widget.TextView;

import app.control.OrderRecord;
import atws.app.R;
import contract.ContractInfo2;
import partitions.PartitionAllocation;

/**
 * One partition of the contract's position (partitioned portfolio): a section of contract details
 * titled by the partition, showing the part of the position held in it.
 */
public class PartitionSection extends RegularPortfolioAdapter {
    private TextView m_position;

    private PartitionSection(String id, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(id, container, host, contractInfo, R.layout.contract_details_panel_row, false, id);
    }

    public static PartitionSection create(String id, ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        return new PartitionSection(id, container, host, contractInfo);
    }

    @Override
    protected void initViews() {
        ((TextView) getContentView().findViewById(R.id.label)).setText(R.string.POSITION);
        m_position = getContentView().findViewById(R.id.value);
    }

    /** The allocation of the partition changed. */
    public void update(OrderRecord record, PartitionAllocation allocation) {
        m_position.setText(allocation.position());
    }

    @Override
    protected void bindData(Object data) {
    }
}
