package columns;

/**
 * What a trades (executions) subscription asks for: the execution columns, as ids. NONE asks for
 * nothing (it ends the subscription).
 */
public class TradeScope {
    public static final TradeScope NONE = new TradeScope(new ColumnSpec());

    private final ColumnSpec m_columns;

    private TradeScope(ColumnSpec columns) {
        m_columns = columns;
    }

    public static TradeScope forColumns(ColumnSpec columns) {
        return new TradeScope(columns == null ? new ColumnSpec() : new ColumnSpec(columns));
    }

    public boolean isNone() {
        return m_columns.getIds().isEmpty();
    }

    public ColumnSpec columns() {
        return m_columns;
    }

    /** The FID_LIST text of the request. */
    public String encode() {
        return m_columns.encode();
    }

    @Override
    public String toString() {
        return "TradeScope[" + encode() + "]";
    }
}
