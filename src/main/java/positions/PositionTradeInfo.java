package positions;

import java.util.HashMap;
import java.util.Map;

import app.control.OrderRecord;
import contract.ContractInfo;

/**
 * A position (or trade) as the portfolio feed reports it: the contract's names, its column texts
 * by column id, the market data record of the contract, and whether it is an aggregate, closed or
 * excluded row.
 */
public class PositionTradeInfo {
    private final String m_symbol;
    private final String m_description;
    private final String m_exchange;
    private final ContractInfo m_contractType;
    private final Map<Integer, String> m_texts = new HashMap<>();
    private OrderRecord m_order;
    private boolean m_aggregate;
    private boolean m_closed;
    private boolean m_excluded;

    public PositionTradeInfo(String symbol, String description, String exchange, ContractInfo contractType) {
        m_symbol = symbol;
        m_description = description;
        m_exchange = exchange;
        m_contractType = contractType;
    }

    public String getSymbol() { return m_symbol; }

    public String getDescription() { return m_description; }

    public String getExchange() { return m_exchange; }

    public ContractInfo getContractType() { return m_contractType; }

    /** The text of a column of the row; null when the feed gave none. */
    public String getText(int column) { return m_texts.get(column); }

    public void setText(int column, String text) { m_texts.put(column, text); }

    /** The market data record of the position's contract (its texts fill columns the feed left empty). */
    public OrderRecord getOrder() { return m_order; }

    public boolean isAggregate() { return m_aggregate; }

    public boolean isClosed() { return m_closed; }

    public boolean isExcluded() { return m_excluded; }

    public void setFlags(boolean aggregate, boolean closed, boolean excluded) {
        m_aggregate = aggregate;
        m_closed = closed;
        m_excluded = excluded;
    }

    @Override
    public String toString() {
        return "PositionTradeInfo[" + m_symbol + "@" + m_exchange + " " + m_texts + "]";
    }
}
