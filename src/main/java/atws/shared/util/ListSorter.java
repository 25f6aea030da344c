/*
 * Adapts ItemComparator to java.util sorting so Sorter callers can sort a List in place; input
 * that is not a List is ignored without error.
 */
package atws.shared.util;

import common.ItemComparator;
import common.Sorter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListSorter implements Sorter {

    @Override
    public void sort(Object list, final ItemComparator c) {
        if (list instanceof List) {
            Collections.sort((List)list, createComparator(c));
        }
    }

    /**
     * Protected so subclasses can supply other ordering; the default passes each comparison
     * straight to c.
     */
    protected Comparator createComparator(final ItemComparator c) {
        return new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return c.compare(lhs, rhs);
            }
        };
    }
}
