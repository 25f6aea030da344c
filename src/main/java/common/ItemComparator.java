package common;

/**
 * Orders two items of a list.
 */
public interface ItemComparator {
    int compare(Object lhs, Object rhs);
}
