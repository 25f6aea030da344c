package atws.shared.trades;

/**
 * The tabs of the orders and trades screen, in tab order.
 */
public enum TradesContext {
    ORDERS,
    TRADES;

    public int getIndex() {
        return ordinal();
    }

    public int getTabIndex() {
        return ordinal();
    }

    /**
     * The tab at index; ORDERS for an index out of range.
     */
    public static TradesContext fromIndex(int index) {
        TradesContext[] values = values();
        return index >= 0 && index < values.length ? values[index] : ORDERS;
    }
}
