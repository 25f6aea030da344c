/*
 * Adapter that shows second-factor types as rows in view holders, with selection handled by the
 * SelectionAdapter base. Each row inflates the given layout, or a default one in the two-argument
 * constructor, and shows the item's display name. A null list is treated as empty.
 */
package atws.shared.activity.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.shared.AppResources;
import atws.shared.ui.SelectionAdapter;

import com.ib.auth.SecondFactorType;

import java.util.ArrayList;

public class SecondFactorAdapter extends SelectionAdapter<SecondFactorAdapter.SecondFactorViewHolder, SecondFactorType> {
    private final int layoutResId;
    private final LayoutInflater inflater;
    private final ArrayList<SecondFactorType> items;

    @Override
    protected SecondFactorType getItem(int position) {
        return items.get(position);
    }

    /**
     * Linear search by equals. It returns the first match, or -1 when the item is absent or the
     * list is empty.
     */
    public int positionOf(SecondFactorType item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

    public SecondFactorAdapter(ArrayList<SecondFactorType> items, Context context) {
        this(items, context, AppResources.LayoutIds.second_factor_recycler_view_item);
    }

    public SecondFactorAdapter(ArrayList<SecondFactorType> items, Context context, int resourceLayoutId) {
        super(0, 0);
        // A null list becomes an empty list, so getItemCount returns 0. A non-null list is kept by
        // reference, so later changes to it appear after a rebind.
        this.items = items == null ? new ArrayList<SecondFactorType>(0) : items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutResId = resourceLayoutId;
    }

    public static class SecondFactorViewHolder extends SelectionAdapter.SelectableViewHolder {
        public final TextView labelView;
        public final ImageView iconView;

        public SecondFactorViewHolder(View v, SelectionAdapter adapter) {
            super(v, adapter);
            labelView = (TextView) v.findViewById(AppResources.IdRes.labelTextView);
            // No icon view is looked up, so iconView stays null for every holder.
            iconView = null;
        }
    }

    @Override
    public SecondFactorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(layoutResId, parent, false);
        return new SecondFactorViewHolder(v, this);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SecondFactorViewHolder holder, int position) {
        // The base call runs first, so the base class binds its part before the label is set.
        super.onBindViewHolder(holder, position);

        holder.labelView.setText(items.get(position).getDisplayName());
    }
}
