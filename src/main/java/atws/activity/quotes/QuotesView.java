package atws.activity.quotes;

import atws.shared.watchlist.WatchlistManager;

/**
 * The view side of the quotes subscription: progress while pages load, refresh after pages changed.
 */
public interface QuotesView {
    void hideProgressBar();

    void showProgressBar();

    void openWatchlistLibrary(WatchlistManager.WatchlistSource source);

    void refreshIfNeeded(boolean ignoreInitialTabIndex);
}
