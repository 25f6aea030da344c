/*
 * Flattens a list of items into rows, where an expanded item is followed directly by its children
 * as rows of their own. m_rows holds the shown rows and m_expanded the items whose children are
 * among them. setItems builds both; toggleExpanded inserts or removes one item's children with
 * matching change notices. getExpandedPositions reads the expanded rows back in the form setItems
 * takes.
 */
package atws.shared.ui;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of items that may have children: the children of an expanded item are rows right after it.
 */
public abstract class ItemListAdapter extends BaseListAdapter {

    /**
     * An item of the list.
     */
    public interface Item<D> {
        List<D> getChildren();

        int getChildCount();
    }

    /**
     * The shown rows: top-level items, with the children of each expanded one right after it.
     */
    private final List<Object> m_rows = new ArrayList<Object>();
    /**
     * Items whose children are currently rows, looked up by equals on the item itself.
     */
    private final Set<Object> m_expanded = new HashSet<Object>();

    public ItemListAdapter() {
        super(0, 0);
    }

    /**
     * Shows the items; the ones at expandedPositions (rows of the shown list) are expanded.
     */
    public void setItems(List<? extends Object> items, int[] expandedPositions) {
        m_rows.clear();
        m_expanded.clear();
        final Set<Integer> expanded = new HashSet<Integer>();
        if (expandedPositions != null) {
            // Positions count rows as m_rows grows, children included. With items A (two
            // children), B and C and positions [0, 3], A expands at row 0, its children fill rows
            // 1 and 2, and B lands at row 3 and expands too.
            for (int p : expandedPositions) {
                expanded.add(p);
            }
        }
        if (items != null) {
            for (Object item : items) {
                final int position = m_rows.size();
                m_rows.add(item);
                // Only an Item with children is expanded, and any other listed position is
                // ignored.
                if (expanded.contains(position) && item instanceof Item && ((Item<?>) item).getChildCount() > 0) {
                    m_expanded.add(item);
                    m_rows.addAll(((Item<?>) item).getChildren());
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setRootData(Object[] items, int[] expandedPositions) {
        setItems(items == null ? null : Arrays.asList(items), expandedPositions);
    }

    /**
     * @return the rows of the expanded items
     */
    public int[] getExpandedPositions() {
        final List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < m_rows.size(); i++) {
            // Rows are counted over the shown list, children included, the same way setItems reads
            // them.
            if (m_expanded.contains(m_rows.get(i))) {
                positions.add(i);
            }
        }
        final int[] result = new int[positions.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = positions.get(i);
        }
        return result;
    }

    /**
     * Opens or closes the children of the item at the row.
     */
    public void toggleExpanded(int position) {
        if (position < 0 || position >= m_rows.size()) {
            return;
        }
        final Object row = m_rows.get(position);
        if (!(row instanceof Item) || ((Item<?>) row).getChildCount() == 0) {
            return;
        }
        final List<?> children = ((Item<?>) row).getChildren();
        // Collapsing removes as many rows after the item as it has children now. This relies on
        // those rows being its children, as setItems and the expand branch place them.
        if (m_expanded.remove(row)) {
            m_rows.subList(position + 1, position + 1 + children.size()).clear();
            notifyItemRangeRemoved(position + 1, children.size());
        } else {
            m_expanded.add(row);
            m_rows.addAll(position + 1, children);
            notifyItemRangeInserted(position + 1, children.size());
        }
        // The item's own row is redrawn as well, so it can show its new state.
        notifyItemChanged(position);
    }

    public boolean isExpanded(Object item) {
        return m_expanded.contains(item);
    }

    @Override
    public Object getItem(int position) {
        return m_rows.get(position);
    }

    public Object getDataItem(int position) {
        return getItem(position);
    }

    @Override
    protected Object getItemData(int position) {
        return getItem(position);
    }

    public void removeItem(int position) {
        if (position >= 0 && position < m_rows.size()) {
            // The removed row also leaves the expanded set, so getExpandedPositions no longer
            // reports it.
            m_expanded.remove(m_rows.remove(position));
            notifyItemRemoved(position);
        }
    }

    @Override
    public int getItemCount() {
        return m_rows.size();
    }

    @Override
    public int positionOf(Object data) {
        return m_rows.indexOf(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder2(parent, viewType);
    }

    public RecyclerView.ViewHolder onCreateViewHolder2(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
