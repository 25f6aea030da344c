package atws.shared.persistent;

import android.os.Parcelable;

import atws.shared.activity.watchlist.QuotePageType;
import search.result.SearchResultItem;
import utils.ItemList;

/**
 * A watchlist or scanner page as it is stored: what a QuotePage is rebuilt from.
 */
public interface QuotePageRecord {
    QuotePageType getType();
    String getName();
    ItemList<SearchResultItem> getRows();
    boolean isValid();
    String getPageId();
    String getExtraId();
    boolean isReadOnly();
    String getSource();
    Parcelable getSavedState();
    String getTableId();
}
