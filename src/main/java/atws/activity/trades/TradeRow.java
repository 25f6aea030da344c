package atws.activity.trades;

import app.executions.Execution;
import contract.ContractInfo;
import control.OrderSide;
import data.rows.OrderRowModel;

/**
 * One line of the trades table: a trade (execution), or a summary line with no execution.
 */
public class TradeRow extends OrderRowModel {
    private final Execution m_execution;

    public TradeRow(Execution execution) {
        m_execution = execution;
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

    /** The side of the trade; NONE for a summary line. */
    public OrderSide getOrderSide() {
        return OrderSide.fromCode(m_execution == null ? null : m_execution.getSide());
    }

    /** A summary line: its text, centred on the table at level 0, from the start below. */
    public static class SummaryRow extends TradeRow {
        private final String m_text;
        private final int m_level;

        public SummaryRow(String text, int level) {
            super(null);
            m_text = text;
            m_level = level;
        }

        public String getText() {
            return m_text;
        }

        public int getLevel() {
            return m_level;
        }

        @Override
        public String getDisplayName() {
            return m_text;
        }
    }
}
