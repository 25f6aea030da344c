/*
 * Adds a small top offset, three dp converted to pixels, to the row at adapter position 0, so the
 * list starts slightly below its top edge while other rows keep the base offsets.
 */
package atws.activity.selectcontract.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import atws.shared.util.ViewUtils;

/**
 * {@link androidx.recyclerview.widget.RecyclerView.ItemDecoration} class adding some space above the first RecyclerView row
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing = ViewUtils.dpToPx(3);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.ViewHolder holder = parent.findContainingViewHolder(view);
        if (holder != null) {
            // Only the row at position 0 gets the spacing; a row without a current adapter
            // position reports NO_POSITION (-1) and gets none.
            if (holder.getAdapterPosition() == 0) {
                outRect.top = spacing;
            }
        }

    }

}
