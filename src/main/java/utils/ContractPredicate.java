package utils;

/**
 * Tells whether an item (a contract, an activity, ...) matches.
 */
public interface ContractPredicate<T> {
    boolean accept(T item);
}
