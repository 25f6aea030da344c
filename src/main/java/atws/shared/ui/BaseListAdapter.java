package atws.shared.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A selection adapter whose rows are BaseViewHolders bound to the row's data.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseListAdapter extends SelectionAdapter {

    public BaseListAdapter(int minActiveItems, int maxActiveItems) {
        super(minActiveItems, maxActiveItems);
    }

    /**
     * @return the data of the row
     */
    protected abstract Object getItemData(int position);

    public abstract BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    @Override
    protected Object getItem(int position) {
        return getItemData(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SelectionAdapter.SelectableViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder) holder).bind(getItemData(position));
        }
    }

    /**
     * A row: bound to its data, told of a click on it before the adapter handles the click.
     */
    public abstract static class BaseViewHolder<D> extends SelectionAdapter.SelectableViewHolder {
        protected final SelectionAdapter adapter;
        /** The part of the row whose click is reported with the row (the secondary view), or null. */
        protected final View clickedView;

        public BaseViewHolder(View view, SelectionAdapter adapter) {
            this(view, null, adapter);
        }

        public BaseViewHolder(View view, View secondaryView, SelectionAdapter adapter) {
            super(view, secondaryView, adapter);
            this.adapter = adapter;
            this.clickedView = secondaryView;
        }

        /**
         * Shows the data of the row: by default through bindData.
         */
        public void bind(Object data) {
            bindData(data);
        }

        /**
         * Shows the data of the row; rows that show nothing of their own leave it empty.
         */
        public void bindData(Object data) {
        }

        @Override
        protected void handleClick() {
            onRowClicked();
            super.handleClick();
        }

        /**
         * A row of an ItemListAdapter opens or closes its children.
         */
        protected void onRowClicked() {
            if (adapter instanceof ItemListAdapter && getAdapterPosition() != -1) {
                ((ItemListAdapter) adapter).toggleExpanded(getAdapterPosition());
            }
        }
    }
}
