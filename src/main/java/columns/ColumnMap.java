package columns;

/**
 * The columns a request asks the server for: their ids, sent as the request's FID list.
 */
public class ColumnMap {
    private final ColumnSpec m_spec;

    private ColumnMap(ColumnSpec spec) {
        m_spec = spec;
    }

    public static ColumnMap of(ColumnSpec spec) {
        return new ColumnMap(spec);
    }

    /** The FID list field's text ("1,2,3"). */
    public static String toFidList(ColumnMap columns) {
        return columns.m_spec.encode();
    }
}
