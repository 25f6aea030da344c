package data.rows;

import java.util.ArrayList;
import java.util.List;

import atws.shared.messages.MessageKey;
import contract.ContractInfo;
import positions.PositionTradeInfo;

/**
 * A row of the app's tables (positions, orders, trades, quotes). Rows may hold child rows, shown nested
 * under them.
 */
public class OrderRowModel {
    private final List<OrderRowModel> m_children = new ArrayList<OrderRowModel>();

    public String getDisplayName() {
        return null;
    }

    /** The text of a column of the row; none by default. */
    public String loadText(int row, MessageKey key) {
        return null;
    }

    /** The instrument (contract) the row shows; null for a row of none. */
    public String getInstrument() {
        return null;
    }

    public boolean isDisplayable() {
        return true;
    }

    public ContractInfo getContract() {
        return null;
    }

    public PositionTradeInfo getSource() {
        return null;
    }

    public boolean isAggregateRow() {
        return false;
    }

    /** A row that is not data (a header, a footer, a placeholder). */
    public boolean isSpecial() {
        return false;
    }

    public boolean hasChildren() {
        return !m_children.isEmpty();
    }

    public List<OrderRowModel> getChildren() {
        return m_children;
    }

    public void addChild(OrderRowModel child) {
        m_children.add(child);
    }
}
