package columns.filter;

/**
 * A filter a table with expandable rows is refreshed under (BaseFixedColumnTableRowAdapter.applyColumnFilter).
 */
public interface ColumnFilter {
}
