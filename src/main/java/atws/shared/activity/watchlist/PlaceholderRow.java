package atws.shared.activity.watchlist;

/**
 * The last row of a watchlist page: no instrument, tapping it adds one.
 */
public class PlaceholderRow extends WatchlistRow {
    public PlaceholderRow() {
        super(null);
    }

    @Override
    public boolean isPlaceholder() {
        return true;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }
}
