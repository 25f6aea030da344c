package atws.shared.activity.watchlist;

/**
 * Gives access to the displayed quote page.
 */
public interface PageHost {

    /**
     * Current page plus a hook to refresh it.
     */
    QuotePage getPage();
    void refresh();
}
