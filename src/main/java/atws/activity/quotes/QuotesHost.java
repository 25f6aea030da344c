package atws.activity.quotes;

import atws.shared.activity.watchlist.QuotesPageTracker;
import atws.shared.watchlist.WatchlistManager;

/**
 * A screen or fragment that hosts watchlist pages. Hosts that show no page views themselves (the
 * activity around the quotes fragment) leave the view calls to their fragment.
 */
public interface QuotesHost extends QuotesView {
    QuotesPageTracker pageTracker();

    @Override
    default void hideProgressBar() {
    }

    @Override
    default void showProgressBar() {
    }

    @Override
    default void openWatchlistLibrary(WatchlistManager.WatchlistSource source) {
    }

    @Override
    default void refreshIfNeeded(boolean ignoreInitialTabIndex) {
    }
}
