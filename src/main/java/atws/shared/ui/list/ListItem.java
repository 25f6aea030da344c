/*
 * Base for list items that never have children: getChildren gives an empty list and getChildCount
 * gives 0.
 */
package atws.shared.ui.list;

import java.util.Collections;
import java.util.List;

import atws.shared.ui.ItemListAdapter;

/**
 * An item of an ItemListAdapter without children.
 */
public abstract class ListItem implements ItemListAdapter.Item<Object> {

    @Override
    public List<Object> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public int getChildCount() {
        return 0;
    }
}
