package atws.activity.trades;

import app.executions.Execution;
import contract.ContractInfo;
import d.f.OrderRowModel;

/**
 * One line of the trades table: a trade (execution), or a summary line with no execution.
 */
public class TradeRow extends OrderRowModel {
    private final Execution m_execution;
    private final String m_summary;

    public TradeRow(Execution execution) {
        m_execution = execution;
        m_summary = null;
    }

    public TradeRow(String summary) {
        m_execution = null;
        m_summary = summary;
    }

    public boolean isTrade() {
        return m_execution != null;
    }

    public Execution getExecution() {
        return m_execution;
    }

    public String getExecId() {
        return m_execution == null ? null : m_execution.getExecutionId();
    }

    @Override
    public String getDisplayName() {
        if (m_execution == null) {
            return m_summary;
        }
        String symbol = m_execution.getSymbol();
        return symbol != null ? symbol : m_execution.getDescription();
    }

    /**
     * Description of the traded contract shown on the details screen.
     */
    public String getInfo() {
        return m_execution == null ? null : m_execution.getContractDescription1();
    }

    public ContractInfo getSecType() {
        ContractInfo type = m_execution == null ? null : ContractInfo.fromKey(m_execution.getSecType());
        return type == null ? ContractInfo.NONE : type;
    }

    public String getSideText() {
        return m_execution == null || m_execution.getSide() == null ? "" : (m_execution.getSide() == 'B' ? "BUY" : "SELL");
    }
}
