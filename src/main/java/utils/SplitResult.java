package utils;

import java.util.ArrayList;

/**
 * The parts of a split text, in order.
 */
public class SplitResult extends ArrayList<String> {

    public SplitResult() {
    }

    public SplitResult(java.util.Collection<String> parts) {
        super(parts);
    }

    public String getItem(int index) {
        return get(index);
    }

    public String[] getItems() {
        return toArray(new String[0]);
    }
}
