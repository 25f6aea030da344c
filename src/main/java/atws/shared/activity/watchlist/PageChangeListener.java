package atws.shared.activity.watchlist;

/**
 * Told when the content of a watchlist page changed (rows added, removed or updated).
 */
public interface PageChangeListener {
    void onPageChanged();
}
