package common;

/**
 * Sorts a list in place with a comparator.
 */
public interface Sorter {
    void sort(Object list, ItemComparator comparator);
}
