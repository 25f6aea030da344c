package positions;

import atws.shared.util.ViewUtils;

/**
 * A row of the positions and trades tables: what the table asks of each row besides the
 * OrderRowModel basics.
 */
public interface OptionPositionRow {
    /** The object the row stands for (passed to row clicks). */
    Object getRowData();

    String getRecordId();

    String getPrimaryText();

    String getSecondaryText();

    boolean isClosedRow();

    boolean isEditable();

    PositionTradeInfo getSource();

    /** The position the row shows (its trade info). */
    default PositionTradeInfo getPosition() {
        return getSource();
    }

    /** The position's contract as its details name it: the symbol and the description (an option's expiry, strike and right). */
    default String getDescription() {
        return getSource() != null ? ViewUtils.formatSymbol(null, null, null, getSource().getSymbol(), getSource().getDescription(), null) : null;
    }

    /** An aggregate row whose member rows are hidden; rows are expanded unless they say so. */
    default boolean isCollapsed() {
        return false;
    }
}
