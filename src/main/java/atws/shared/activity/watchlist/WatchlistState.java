/*
 * Access to a watchlist's editable flag, tracker, rows and listener.
 */
package atws.shared.activity.watchlist;

import atws.shared.watchlist.WatchlistManager;

import java.util.List;

public interface WatchlistState {
    boolean isEditable();
    void setEditable(boolean flag);
    QuotesPageTracker getSorter();
    List<WatchlistRow> getRows();
    WatchlistManager.WatchlistListener getFilter();
}
