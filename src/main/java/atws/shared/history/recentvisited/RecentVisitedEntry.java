/*
 * Holds one visited contract id and its date, and maps them to the row values
 * RecentVisitedDatabase stores.
 */
package atws.shared.history.recentvisited;

import android.content.ContentValues;

import atws.shared.history.HistoryEntry;

public class RecentVisitedEntry implements HistoryEntry {

    private String conidex;
    private long date;

    public RecentVisitedEntry(String conidex, long date) {
        this.conidex = conidex;
        this.date = date;
    }

    /**
     * Returns the conidex, which save compares with the primary column.
     */
    @Override
    public String getSymbol() {
        return conidex;
    }

    /**
     * These literal keys must match the column names RecentVisitedDatabase uses when it creates
     * the table.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("conidex", conidex);
        values.put("date", date);
        return values;
    }

    @Override
    public String toString() {
        return conidex;
    }
}
