package positions;

import contract.ContractInfo;
import model.ActivityModel;

/**
 * What a position row shows: its trade info, the contract's sec type and the contract model its
 * market data and clicks use.
 */
public class ItemSource {
    private PositionTradeInfo m_tradeInfo;
    private ActivityModel m_activity;
    private ContractInfo m_contract;

    public ItemSource() {
    }

    public ItemSource(PositionTradeInfo tradeInfo, ActivityModel activity) {
        m_tradeInfo = tradeInfo;
        m_activity = activity;
    }

    public PositionTradeInfo getTradeInfo() { return m_tradeInfo; }

    public void setTradeInfo(PositionTradeInfo tradeInfo) { m_tradeInfo = tradeInfo; }

    public ActivityModel getActivity() { return m_activity; }

    /** The sec type given, else the trade info's. */
    public ContractInfo getContract() {
        return m_contract != null ? m_contract : m_tradeInfo != null ? m_tradeInfo.getContractType() : null;
    }

    public void setContract(ContractInfo contract) { m_contract = contract; }

    /** The symbol, else the description. */
    public String primaryText() {
        if (m_tradeInfo == null) {
            return null;
        }
        String symbol = m_tradeInfo.getSymbol();
        return symbol != null && !symbol.isEmpty() ? symbol : m_tradeInfo.getDescription();
    }

    /** The description under the symbol (nothing when the description is the primary text). */
    public String secondaryText() {
        if (m_tradeInfo == null) {
            return null;
        }
        String symbol = m_tradeInfo.getSymbol();
        return symbol != null && !symbol.isEmpty() ? m_tradeInfo.getDescription() : null;
    }
}
