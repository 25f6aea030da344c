/*
 * Linear searches over a string array or a list, and conversions between int arrays and Integer
 * lists; each method treats a null array or list as empty instead of failing.
 */
package common;

import java.util.ArrayList;
import java.util.List;

import utils.ContractPredicate;

/**
 * Array and list conversions.
 */
public class Lists {

    /** The index of the value in the array, or -1. */
    public static int indexOf(String[] values, String value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                // A null value matches a null slot, and equals is called on value, so null slots
                // in the array are fine.
                if (value == null ? values[i] == null : value.equals(values[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The index of the first item that the predicate accepts, or -1. */
    public static <T> int indexOf(List<T> items, ContractPredicate<? super T> predicate) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (predicate.accept(items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int[] toIntArray(List<Integer> list) {
        // A null list gives a zero-length array, so the loop never reads it.
        int[] a = new int[list == null ? 0 : list.size()];
        for (int i = 0; i < a.length; i++) {
            // Unboxing throws NullPointerException on a null element.
            a[i] = list.get(i);
        }
        return a;
    }

    public static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<Integer>();
        if (values != null) {
            for (int v : values) {
                list.add(v);
            }
        }
        return list;
    }
}
