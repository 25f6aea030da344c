package atws.shared.ui.table;

import java.util.List;

/**
 * A column some of whose row indexes may be hidden when collapsed.
 */
public interface ExpandableColumn<T> {
    List<Integer> getHiddenIndexes();
}
