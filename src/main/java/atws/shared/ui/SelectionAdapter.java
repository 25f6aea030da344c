/*
 * A base RecyclerView adapter that keeps a set of selected positions between a minimum and a
 * maximum count and shows them through each holder's activated state. positionToOrder maps each
 * selected position to the sequence number it was selected with, and orderToPosition maps back, so
 * the first entry of orderToPosition is the oldest selection and is the one evicted at the
 * maximum. A data observer shifts or drops entries as rows are inserted, removed or moved. Row
 * clicks go through handleItemClick, which calls the onItemChanged hook, toggles the row and then
 * informs the click listener.
 */
package atws.shared.ui;

import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import utils.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class SelectionAdapter<VH extends SelectionAdapter.SelectableViewHolder, D> extends RecyclerView.Adapter<VH> {
    private SparseIntArray positionToOrder = new SparseIntArray();
    private SparseIntArray orderToPosition = new SparseIntArray();
    /**
     * Orders start above Integer.MIN_VALUE because toggleSelection uses MIN_VALUE as the "not
     * selected" default. Orders only grow, so newer selections sort later in orderToPosition.
     */
    private int nextOrder = Integer.MIN_VALUE+1;
    private final int minCount;
    private final int maxCount;
    private final List<RecyclerView> attachedRecyclerViews;
    private ItemClickListener<D> itemClickListener;
    private SelectionChangeListener selectionListener;


    /**
     * This allows one item at most, and once one is chosen it stays selected: clicking another row
     * replaces it, and clicking the selected row does nothing.
     */
    public SelectionAdapter() {
        this(1, 1);
    }

    public SelectionAdapter(int minActiveItems, int maxActiveItems) {
        if (minActiveItems > maxActiveItems) {
            throw new IllegalArgumentException("activeCountMin == " + minActiveItems + " is more than activeCountMax ==" + maxActiveItems);
        }
        // The observer is registered here so that every notify call on this adapter keeps the
        // selection maps in step with the rows.
        registerAdapterDataObserver(new SelectionDataObserver());
        minCount = minActiveItems;
        maxCount = maxActiveItems;
        attachedRecyclerViews = new ArrayList<>(1);
    }

    public abstract int positionOf(D data);

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (!attachedRecyclerViews.contains(recyclerView)) {
            attachedRecyclerViews.add(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        attachedRecyclerViews.remove(recyclerView);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindSelectableViewHolder(holder, position);
    }

    /**
     * The selection part of binding a row; subclasses that bind their rows themselves call it.
     */
    public void onBindSelectableViewHolder(VH holder, int position) {
        // The activated state is read from the selection map, so a rebind after notifyItemChanged
        // shows the current selection.
        holder.setSelectedState(positionToOrder.indexOfKey(position) >= 0);
        if (holder.secondaryView != null) {
            androidx.core.view.ViewCompat.setTransitionName(holder.secondaryView, Integer.toString(position));
        }
    }

    protected void onSelectionChanged(int[] selected, int[] deselected) {
    }

    protected void onItemChanged(int position, D item) {
    }

    private void notifySelectionChanged(int[] newlySelected, int[] newlyDeselected) {
        onSelectionChanged(newlySelected, newlyDeselected);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(this, newlySelected, newlyDeselected);
        }
    }

    /**
     * Swiping is handed to the holder, which gives its own flags (0 by default, meaning no swipe);
     * dragging is refused because onMove returns false.
     */
    public static class SelectionSwipeCallback extends androidx.recyclerview.widget.ItemTouchHelper.Callback {

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            ((SelectableViewHolder) viewHolder).onSwiped(direction);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder src, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return ((SelectableViewHolder) viewHolder).getSwipeFlags();
        }
    }

    private void setItemSelected(int position, boolean selected) {

        // Callers update the maps first, so the notifyItemChanged fallback for a holder that is
        // off screen rebinds from the new state. That notification reaches every attached view, so
        // the loop stops there.
        for (RecyclerView rv : attachedRecyclerViews) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                notifyItemChanged(position);
                break;
            }
            ((SelectableViewHolder) holder).setSelectedState(selected);
        }
    }

    /**
     * Reports through result, where x is the newly selected position and y the deselected one, or
     * -1 for none. It returns false for an out-of-range position, or when a deselect would go
     * below minCount. Example: maxCount 2 with 3 then 7 selected; toggling 5 evicts 3 as the
     * oldest and gives (5, 3).
     */
    private boolean toggleSelection(int pos, Point result) {
        result.set(-1, -1);
        if (pos >= getItemCount() || pos < 0) {
            return false;
        }

        int positionOrder = positionToOrder.get(pos, Integer.MIN_VALUE);
        if (positionOrder > Integer.MIN_VALUE) {
            if (positionToOrder.size() > minCount) {
                positionToOrder.delete(pos);
                orderToPosition.delete(positionOrder);
                setItemSelected(pos, false);
                result.y = pos;
                return true;
            }
        } else {
            if (positionToOrder.size() >= maxCount) {
                int purgePosition = orderToPosition.valueAt(0);
                positionToOrder.delete(purgePosition);
                orderToPosition.removeAt(0);
                setItemSelected(purgePosition, false);
                result.y = purgePosition;
            }
            positionToOrder.put(pos, nextOrder);
            orderToPosition.append(nextOrder++, pos);
            setItemSelected(pos, true);
            result.x = pos;
            return true;
        }
        return false;
    }

    private class SelectionDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            // A full change gives no positions, so the whole selection is dropped without a
            // selection-change callback.
            clearSelectionMap();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (positionToOrder.size() <= 0 || positionStart > positionToOrder.keyAt(positionToOrder.size() - 1)) {
                return;
            }
            // indexOfKey returns the complement of the insertion point for a missing key, so ind
            // becomes the first selected entry at or after positionStart.
            int ind = positionToOrder.indexOfKey(positionStart);
            if (ind < 0) {
                ind = ~ind;
            }
            int[] newPos = new int[positionToOrder.size() - ind];
            int[] newOrd = new int[newPos.length];
            // Keys cannot change in place, so each later entry is removed and then re-appended
            // with its shifted key, which keeps the order sorted. Example: with {2, 5, 9}
            // selected, inserting 3 rows at 5 gives {2, 8, 12}.
            for (int c = 0; c < newPos.length; c++) {
                int newKey = positionToOrder.keyAt(ind) + itemCount;
                int order = positionToOrder.valueAt(ind);
                newPos[c] = newKey;
                newOrd[c] = order;
                positionToOrder.removeAt(ind);
                orderToPosition.put(order, newKey);
            }
            for (int c = 0; c < newPos.length; c++) {
                positionToOrder.append(newPos[c], newOrd[c]);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (positionToOrder.size() <= 0 || positionStart > positionToOrder.keyAt(positionToOrder.size() - 1)) {
                return;
            }
            int ind = positionToOrder.indexOfKey(positionStart);
            if (ind < 0) {
                ind = ~ind;
            }
            int ind2 = positionToOrder.indexOfKey(positionStart + itemCount);
            if (ind2 < 0) {
                ind2 = ~ind2;
            }
            // Entries in [ind, ind2) were inside the removed rows and are dropped without a
            // callback; the later entries shift down. Example: with {2, 5, 9} selected, removing 2
            // rows at 4 gives {2, 7}.
            for (int c = ind2 - ind; c > 0; c--) {
                int order = positionToOrder.valueAt(ind);
                positionToOrder.removeAt(ind);
                orderToPosition.delete(order);
            }
            if (ind < positionToOrder.size()) {
                int[] newPos = new int[positionToOrder.size() - ind];
                int[] newOrd = new int[newPos.length];
                for (int c = 0; c < newPos.length; c++) {
                    int newKey = positionToOrder.keyAt(ind) - itemCount;
                    int order = positionToOrder.valueAt(ind);
                    newPos[c] = newKey;
                    newOrd[c] = order;
                    positionToOrder.removeAt(ind);
                    orderToPosition.put(order, newKey);
                }
                for (int c = 0; c < newPos.length; c++) {
                    positionToOrder.append(newPos[c], newOrd[c]);
                }
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            int[] toPos = null;
            int[] toOrd = null;
            // Selected entries inside the moved block are saved with their destination before the
            // remove and the insert shift the others, and are written back afterwards. Example:
            // with {1, 4} selected, moving one row from 1 to 4 gives {3, 4}.
            if (positionToOrder.size() > 0 && fromPosition <= positionToOrder.keyAt(positionToOrder.size() - 1)) {
                int ind1 = positionToOrder.indexOfKey(fromPosition);
                if (ind1 < 0) {
                    ind1 = ~ind1;
                }
                int ind2 = positionToOrder.indexOfKey(fromPosition + itemCount);
                if (ind2 < 0) {
                    ind2 = ~ind2;
                }
                int offset = toPosition - fromPosition;
                if (ind2 > ind1) {
                    toPos = new int[ind2 - ind1];
                    toOrd = new int[toPos.length];
                    for (int c = ind1; c < ind2; c++) {
                        toPos[c - ind1] = positionToOrder.keyAt(c) + offset;
                        toOrd[c - ind1] = positionToOrder.valueAt(c);
                    }
                }
                onItemRangeRemoved(fromPosition, itemCount);
            }
            onItemRangeInserted(toPosition, itemCount);
            if (toPos != null && toPos.length > 0) {
                for (int c = 0; c < toPos.length; c++) {
                    int k = toPos[c];
                    int v = toOrd[c];
                    // put is used because a moved position can land between existing keys.
                    positionToOrder.put(k, v);
                    orderToPosition.put(v, k);
                }
            }
        }
    }

    private void clearSelectionMap() {
        positionToOrder.clear();
        orderToPosition.clear();
    }

    private boolean deselectAll() {
        // This ignores minCount and returns whether anything was selected.
        if (positionToOrder.size() != 0) {
            for (int c = 0; c < positionToOrder.size(); c++) {
                setItemSelected(positionToOrder.keyAt(c), false);
            }
            clearSelectionMap();
            return true;
        }
        return false;
    }

    private void updateSelection(int... positions) {
        // A maximum of 0 or less turns selection off.
        if (maxCount <= 0) {
            return;
        }
        int[] newlySelected = null;
        int[] newlyDeselected = null;

        boolean changed;
        // null clears everything, reports the previous positions as deselected, and leaves
        // newlySelected null.
        if (positions == null) {
            newlyDeselected = getSelectedPositions();
            changed = deselectAll();
        } else {
            newlySelected = new int[positions.length];
            newlyDeselected = new int[positions.length];
            Point p = new Point();
            changed = false;
            int newlySCount = 0;
            int newlyDCount = 0;
            // Positions are toggled one by one, and a refused toggle adds to neither array.
            for (int c = 0; c < positions.length; c++) {
                changed |= toggleSelection(positions[c], p);
                if (p.x >= 0) {
                    newlySelected[newlySCount++] = p.x;
                }
                if (p.y >= 0) {
                    newlyDeselected[newlyDCount++] = p.y;
                }
            }
            newlySelected = Arrays.copyOf(newlySelected, newlySCount);
            newlyDeselected = Arrays.copyOf(newlyDeselected, newlyDCount);
        }
        if (changed) {
            notifySelectionChanged(newlySelected, newlyDeselected);
        }
    }

    public List<D> getSelectedItems() {
        // Items come in ascending position order, not selection order, and the result is null when
        // nothing is selected.
        if (positionToOrder.size() > 0) {
            ArrayList<D> selectedItems = new ArrayList<>(positionToOrder.size());
            for (int c = 0; c < positionToOrder.size(); c++) {
                selectedItems.add(getItem(positionToOrder.keyAt(c)));
            }
            return selectedItems;
        }
        return null;
    }

    protected abstract D getItem(int position);

    public D getSelectedItem() {
        if (maxCount != 1) {
            throw new UnsupportedOperationException("Can not get THE selected item if maximum number of selected items is " + maxCount);
        }
        List<D> selectedItems = getSelectedItems();
        if (selectedItems == null || selectedItems.isEmpty()) {
            return null;
        }
        return selectedItems.get(0);
    }

    public int[] getSelectedPositions() {
        if (positionToOrder.size() > 0) {
            int[] selectedItems = new int[positionToOrder.size()];
            for (int c = 0; c < positionToOrder.size(); c++) {
                selectedItems[c] = positionToOrder.keyAt(c);
            }
            return selectedItems;
        }
        return null;
    }

    public boolean isPositionSelected(int position) {
        return positionToOrder.indexOfKey(position) >= 0;
    }

    public void setSelectedItem(D selectedItem) {
        if (maxCount != 1) {
            throw new UnsupportedOperationException("Can not set THE selected item if maximum number of selected items is " + maxCount);
        }
        // null clears the selection even below minCount. Otherwise the item is toggled, so an item
        // already selected is deselected when minCount allows it.
        if (selectedItem == null) {
            updateSelection((int[])null);
        } else {
            int position = positionOf(selectedItem);
            if (position != -1) {
                updateSelection(position);
            } else {
                AppLog.d("Couldn't select item, because no item found in adapter for data = " + selectedItem);
            }
        }
    }

    public void setSelectedItems(List<D> selectedItems) {
        if (selectedItems == null) {
            updateSelection((int[])null);
            return;
        }
        Iterator<D> it;
        // Positions outside the row range, such as -1, are skipped by toggleSelection; found items
        // are toggled against the current selection rather than replacing it.
        int[] positions = new int[selectedItems.size()];
        it = selectedItems.iterator();
        for (int c = 0; c < positions.length; c++) {
            positions[c] = positionOf(it.next());
        }
        updateSelection(positions);
    }

    public void selectPositions(int... positions) {
        updateSelection(positions);
    }

    public void setSelectionListener(SelectionChangeListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setItemClickListener(ItemClickListener<D> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        protected final SelectionAdapter owner;
        protected final View secondaryView;

        public SelectableViewHolder(View v, final SelectionAdapter owner) {
            this(v, null, owner);
        }

        public SelectableViewHolder(View v, View secondaryView, final SelectionAdapter owner) {
            super(v);
            this.secondaryView = secondaryView;
            this.owner = owner;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick();
                }
            });
        }

        protected void handleClick() {
            // getAdapterPosition returns -1 while the row's position is unknown, and
            // handleItemClick ignores that value.
            owner.handleItemClick(getAdapterPosition(), secondaryView);
        }

        public void setSelectedState(boolean state) {
            itemView.setActivated(state);
        }

        public void onSwiped(int direction) {

        }

        public int getSwipeFlags() {
            return 0;
        }
    }

    private void handleItemClick(int position, View secondaryView) {
        if (position == -1) {
            return;
        }
        D itemData = getItem(position);
        onItemChanged(position, itemData);
        // The click listener runs after the toggle, so it sees the updated selection.
        updateSelection(position);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(SelectionAdapter.this, itemData, secondaryView);
        }
    }

    public interface SelectionChangeListener {
        void onSelectionChanged(SelectionAdapter adapter, int[] newPositions, int[] removedPositions);
    }

    public interface ItemClickListener<D> {
        void onItemClick(SelectionAdapter adapter, D data, View secondaryView);
    }
}
