package ccp;

import atws.shared.activity.watchlist.QuotePageType;

/**
 * A watchlist or scanner as the cloud storage knows it: id, content hash, name, kind and content
 * (PARAMS: the rows as SearchResultItem.toParams, or a scanner's parameters).
 */
public interface WatchlistItem {
    String getId();

    String getHash();

    default String getName() {
        return null;
    }

    default QuotePageType getType() {
        return QuotePageType.WATCHLIST;
    }

    default String getParams() {
        return null;
    }

    /** An entry the storage knows by id only (no name): e.g. one the server deleted. */
    default boolean isPlaceholder() {
        String id = getId();
        String name = getName();
        return id != null && !id.isEmpty() && (name == null || name.isEmpty());
    }
}
