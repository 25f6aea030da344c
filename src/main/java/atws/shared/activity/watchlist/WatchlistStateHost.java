package atws.shared.activity.watchlist;

/**
 * A screen that shows watchlists and gives access to their state.
 */
public interface WatchlistStateHost {
    WatchlistState quotesSubscription();
}
