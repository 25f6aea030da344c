/*
 * Holds one recent search: a symbol, an optional company name and a date. It turns them into row
 * values under the column names RecentSearchDatabase defines.
 */
package atws.shared.history.recentsearch;

import android.content.ContentValues;

import atws.shared.history.HistoryEntry;

public class RecentSearchEntry implements HistoryEntry {

    private String symbol;
    private final String companyName;
    private long date;

    public RecentSearchEntry(String symbol, String companyName, long date) {
        this.symbol = symbol;
        this.companyName = companyName;
        this.date = date;
    }

    /**
     * save looks for an existing row by comparing this value with the symbol column, and updates
     * that row instead of inserting a new one.
     */
    @Override
    public String getSymbol() {
        return symbol;
    }
    
    public String getCompanyName() { return companyName; }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(RecentSearchDatabase.ROW_SYMBOL, symbol);
        values.put(RecentSearchDatabase.ROW_COMPANY_NAME, companyName);
        values.put(RecentSearchDatabase.ROW_DATE, date);
        return values;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
