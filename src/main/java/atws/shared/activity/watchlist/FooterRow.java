package atws.shared.activity.watchlist;

/**
 * A placeholder row appended after a page's rows were rebuilt.
 */
public class FooterRow extends PlaceholderRow {
}
