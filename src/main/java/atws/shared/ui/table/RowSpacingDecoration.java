/*
 * Gives every row of a RecyclerView a bottom gap of about one density-independent pixel, converted
 * to whole screen pixels once when the decoration is built.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a thin gap below each table row.
 */
public class RowSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int m_spacing;

    public RowSpacingDecoration(Context context) {
        // The gap is the rounded density, but never less than one pixel; for example, a density of
        // 2.625 gives a 3-pixel gap.
        m_spacing = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, m_spacing);
    }
}
