/*
 * Tells a caller, through the listener given to the constructor, whether searching should be
 * enabled for a tab; applySearch calls onResult once per call, synchronously. Watchlist search is
 * enabled only when some row on a watchlist page begins with the filter text, and each other
 * listed tab is always enabled.
 */
package atws.activity.selectcontract;

import utils.AppLog;
import utils.ItemList;

import atws.shared.activity.watchlist.QuotePage;
import atws.shared.activity.watchlist.QuotesPageTracker;

import search.result.SearchResultItem;

import java.util.List;

/**
 * Decides whether a local search filter applies to a tab.
 */
public class SearchTabFilter {

	public enum SearchTab {
		WATCHLIST,
		PORTFOLIO,
		PARTITIONED_PORTFOLIO,
		ORDERS,
		CALENDAR,
		TRADES,
		ORDERS_AND_TRADES;
	}
	
    public interface SearchResultListener {
        
        void onResult(boolean enableSearch);
    }
    
    private final SearchResultListener callback;
    
	public SearchTabFilter(SearchResultListener callback) {
		this.callback = callback;
	}
	
	public void applySearch(SearchTab tab, String filter) {
		switch (tab) {
			case WATCHLIST:
			   // filter must not be null here; surrounding spaces are dropped, and a blank filter
			   // disables search.
			   String text = filter.trim();
			   if( text.length() == 0 ) {
			       callback.onResult( false);
			       break;
			   }
			   // Matching is a case-insensitive prefix test: the filter " ab " becomes "AB" and
			   // matches a row whose symbol, company name or description starts with AB.
			   String upperText = text.toUpperCase();
			   // look for a watchlist row whose texts start with the filter
			   List<QuotePage> pages = new QuotesPageTracker().getPages();
			   int size = pages.size();
			   for (int i = 0; i < size; i++) {
			       ItemList<SearchResultItem> rows = pages.get(i).getRows();
			       for (int j = 0; j < rows.size(); j++) {
			           SearchResultItem row = rows.get(j);
			           String symbol = row.getSymbol();
			           boolean found = AppLog.isNotEmpty(symbol) && symbol.toUpperCase().startsWith(upperText);
			           if (!found) {
			               // The company name, and then the description, are tried only when the
			               // earlier field did not match.
			               found = AppLog.notNull(row.getCompanyName()).toUpperCase().startsWith(upperText);
			           }
			           if (!found) {
			               found = AppLog.notNull(row.getDescription()).toUpperCase().startsWith(upperText);
			           }
			           // The first match on any page ends the scan with true; false is reported
			           // only after every row of every page fails.
			           if (found) {
			               callback.onResult( true);
			               return;
			           }
			       }
			   }
			   callback.onResult( false);
			   break;
			case PORTFOLIO:
			case PARTITIONED_PORTFOLIO:
			case ORDERS:
			case TRADES:
			case ORDERS_AND_TRADES:
			case CALENDAR:
				callback.onResult( true);
				break;
			default:
			   callback.onResult( false);
			   break;
		}
	}
}
