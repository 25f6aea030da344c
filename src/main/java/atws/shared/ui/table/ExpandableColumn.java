package atws.shared.ui.table;

import java.util.Arrays;
import java.util.List;

/**
 * A column some of whose row indexes may be hidden when collapsed: its column ids, where
 * Integer.MAX_VALUE stands for one it leaves out.
 */
public interface ExpandableColumn<T> {
    Integer[] getColumnIds();

    default List<Integer> getHiddenIndexes() {
        return Arrays.asList(getColumnIds());
    }
}
