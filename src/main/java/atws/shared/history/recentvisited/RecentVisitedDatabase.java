/*
 * Keeps recently visited contracts, keyed by conidex text and stamped with a date. It relies on
 * the base class for save, search, trim and index creation, and caps both the row count and search
 * results at 12.
 */
package atws.shared.history.recentvisited;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import atws.shared.history.HistoryDatabase;

import java.util.ArrayList;

public class RecentVisitedDatabase extends HistoryDatabase<RecentVisitedEntry> {

    public RecentVisitedDatabase(Context context) {
        super(context, "atwsRecentVisited", 1);
    }

    @Override
    protected RecentVisitedEntry readEntry(Cursor cursor) {
        return toEntry(cursor);
    }

    /**
     * The default projection holds only the primary column, so index 0 is the conidex. No date is
     * read, so the entry gets -1.
     */
    protected RecentVisitedEntry toEntry(Cursor cursor) {
        return new RecentVisitedEntry(cursor.getString(0), -1);
    }

    /**
     * An empty keyword becomes the pattern "%", which matches every non-null conidex. The column
     * is NOT NULL, so this returns up to 12 rows, newest date first.
     */
    public ArrayList<RecentVisitedEntry> loadAll() {
        return search("");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + getTableName() + " (" + 
                getPrimaryColumn() + " TEXT NOT NULL,"
                + getSecondaryColumn() + " INTEGER NOT NULL" + ")");
        super.onCreate(db);
    }

    @Override
    protected String getTableName() {
        return "recentVisited";
    }

    @Override
    protected String getPrimaryIndexName() {
        return "conidexIndex";
    }

    @Override
    protected String getSecondaryIndexName() {
        return "dateIndex";
    }

    @Override
    protected String getPrimaryColumn() {
        return "conidex";
    }

    @Override
    protected String getSecondaryColumn() {
        return "date";
    }

    /**
     * This equals the search limit, so after trim, loadAll can return every remaining row.
     */
    @Override
    protected int getMaxRows() {
        return 12;
    }

    @Override
    protected int getSearchLimit() {
        return 12;
    }
}
