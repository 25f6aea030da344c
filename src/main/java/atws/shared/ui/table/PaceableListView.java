package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that slows its adapter's refreshes while the user scrolls: a TableListAdapter is told
 * to hold its updates until the list is idle again.
 */
public class PaceableListView extends ListView {
    public PaceableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ListAdapter adapter = getAdapter();
                if (adapter instanceof TableListAdapter) {
                    ((TableListAdapter<?>) adapter).setPaused(scrollState != SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
}
