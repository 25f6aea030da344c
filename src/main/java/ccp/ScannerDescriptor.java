package ccp;

import atws.shared.activity.watchlist.QuotePageType;

/**
 * A scanner named by its id and hash only, e.g. one picked from the scanner library.
 */
public abstract class ScannerDescriptor implements WatchlistItem {

    @Override
    public QuotePageType getType() {
        return QuotePageType.SCANNER;
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }
}
