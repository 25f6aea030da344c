package atws.shared.items;

import contract.ContractInfo;
import positions.PositionTradeInfo;

/**
 * A row that stands for a position or trade of a contract.
 */
public interface ItemListener {
    ContractInfo getContract();

    PositionTradeInfo getSource();

    /**
     * @return true for a row that sums up other rows
     */
    boolean isAggregateRow();
}
