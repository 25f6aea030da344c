package atws.activity.trades;

/**
 * Something that filters what it shows and can be told a new filter.
 */
public interface FilterHost<T> {
    /**
     * @return true when the filter changed what is shown
     */
    boolean setFilter(T filter, Object owner, boolean silent);
}
