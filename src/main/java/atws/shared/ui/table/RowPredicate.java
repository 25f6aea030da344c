package atws.shared.ui.table;

/**
 * Tells whether a row (or any other item) matches.
 */
public interface RowPredicate<T> {
    boolean accept(T row);
}
