package atws.shared.activity.watchlist;

import java.util.ArrayList;

/**
 * A screen that shows watchlists and gives access to their state.
 */
public interface WatchlistStateHost {
    WatchlistState quotesSubscription();

    /** The adapters of the pages it shows. */
    ArrayList<PageHost> getIQuotesAdapters();
}
