package atws.activity.trades;

import data.filters.base.SearchFilter;

/**
 * Shares one filter between the orders and trades tables.
 */
public interface Filterable {
    boolean setFilter(SearchFilter filter, Object value, boolean set);
}
