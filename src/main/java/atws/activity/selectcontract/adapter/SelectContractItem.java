package atws.activity.selectcontract.adapter;

import atws.shared.ui.ItemListAdapter;

/**
 * Base interface for items which can be displayed in Select Contract list.
 */
public interface SelectContractItem<D extends ItemListAdapter.Item> extends ItemListAdapter.Item<D> {
    /**
     * Must return one of the SelectContractAdapter view-type constants, because
     * createItemViewHolder throws for any other value.
     */
    int getViewType();
}
