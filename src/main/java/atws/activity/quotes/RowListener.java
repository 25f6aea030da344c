package atws.activity.quotes;

import atws.shared.activity.watchlist.WatchlistRow;

/**
 * Kept by the quotes subscription across fragment re-creation: hears that a row's data changed and
 * redraws it in the page of the fragment currently attached (an expanded row through the fragment's
 * expanded row update).
 */
public class RowListener {
    private BaseQuotesFragment<?> m_fragment;

    public RowListener(BaseQuotesFragment<?> fragment) {
        m_fragment = fragment;
    }

    public void attach(BaseQuotesFragment<?> fragment) {
        m_fragment = fragment;
    }

    public BaseQuotesFragment<?> fragment() {
        return m_fragment;
    }

    public void onRowChanged(final WatchlistRow row) {
        final BaseQuotesFragment<?> fragment = m_fragment;
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        // posted, never run at once: a row subscribed while the list lays out (its scroll listener's frame) would
        // otherwise ask the list for its redraw inside that layout, which drops the request and every later one
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                QuotesAdapter adapter = fragment.getCurrentAdapter();
                if (adapter != null && adapter.getRows().contains(row)) {
                    if (row.isExpanded()) {
                        fragment.onExpandedRowDataUpdate(QuotesAdapter.expandedData(row));
                    } else {
                        adapter.onRowUpdated(row);
                    }
                }
            }
        });
    }
}
