/*
 * Stores recent symbol searches in a table of symbol, date and company name, with symbol and date
 * indexes built by the base class. Search returns at most 10 entries, newest date first, each
 * carrying a symbol and company name, and trim keeps the table at 100 rows. Upgrading from schema
 * version 1 or 2 copies the old rows into memory, rebuilds the table and reinserts them in one
 * transaction.
 */
package atws.shared.history.recentsearch;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import utils.AppLog;

import atws.shared.history.HistoryDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for recent search database that determines probable stocks user is looking for
 * using search pattern.
 */
public class RecentSearchDatabase extends HistoryDatabase<RecentSearchEntry> {

    public RecentSearchDatabase(Context context) {
        super(context, "atwsRecentSearch", 3);
    }

    /**
     * Adds the company name to the base projection so toEntry can find both columns by name. The
     * date column is not read.
     */
    @Override
    protected String[] getSearchColumns() {
        return new String[] { getPrimaryColumn(), ROW_COMPANY_NAME };
    }

    @Override
    protected RecentSearchEntry readEntry(Cursor cursor) {
        return toEntry(cursor);
    }
    
    /**
     * Search does not select the date, so each entry read back gets -1 as its date.
     */
    protected RecentSearchEntry toEntry(Cursor cursor) {
        return new RecentSearchEntry(
                cursor.getString(cursor.getColumnIndex(ROW_SYMBOL)),
                cursor.getString(cursor.getColumnIndex(ROW_COMPANY_NAME)),
                -1);
    }

    static final String ROW_COMPANY_NAME = "company_name";

    /**
     * The table must exist before super.onCreate builds the symbol and date indexes on it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + getTableName() + " (" +
                getPrimaryColumn() + " TEXT NOT NULL," +
                getSecondaryColumn() + " INTEGER NOT NULL" + "," +
                ROW_COMPANY_NAME + " TEXT)");

        super.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.log("Database " + getTableName() + " is upgraded from version " + oldVersion + " to " + newVersion, true);

        // One transaction covers the read, drop, recreate and reinsert. If readLegacyEntry throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, leaving the old table
        // in place.
        db.beginTransaction();
        try {
            // All rows are copied into memory first, because dropTables removes them.
            Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName(), null);
            List<RecentSearchEntry> entries = new ArrayList<>();
            
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        entries.add(readLegacyEntry(cursor, oldVersion));
                    }
                }
            } finally {
                cursor.close();
            }

            dropTables(db);
            // This calls the override in this class, so the rebuilt table has the company name
            // column and both indexes before rows are reinserted.
            onCreate(db);

            for (RecentSearchEntry entry : entries) {
                db.insert(getTableName(), null, entry.toContentValues());
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Only versions 1 and 2 are handled, and any other version throws. Version 1 rows have no
     * company name column, so the entry gets null for it.
     */
    private RecentSearchEntry readLegacyEntry(Cursor cursor, int version) {
        switch (version) {
            case 1:
                return new RecentSearchEntry(
                        cursor.getString(cursor.getColumnIndex(ROW_SYMBOL)), null,
                        cursor.getLong(cursor.getColumnIndex(ROW_DATE)));
            case 2:
                return new RecentSearchEntry(
                        cursor.getString(cursor.getColumnIndex(ROW_SYMBOL)),
                        cursor.getString(cursor.getColumnIndex(ROW_COMPANY_NAME)),
                        cursor.getLong(cursor.getColumnIndex(ROW_DATE)));
            default:
                throw new IllegalArgumentException("Migration from version " + version + " is not supported.");
        }
    }

    public static final String ROW_SYMBOL = "symbol";
    public static final String ROW_DATE = "date";


    @Override
    protected String getTableName() {
        return "recentSearch";
    }

    @Override
    protected String getPrimaryIndexName() {
        return "symbolIndex";
    }

    @Override
    protected String getSecondaryIndexName() {
        return "dateIndex";
    }

    @Override
    protected String getPrimaryColumn() {
        return ROW_SYMBOL;
    }

    @Override
    protected String getSecondaryColumn() {
        return ROW_DATE;
    }

    /**
     * When the table holds more rows than this, trim deletes the oldest ones. With 103 rows, the 3
     * lowest dates are found and every row dated at or before the third of them is removed.
     */
    @Override
    protected int getMaxRows() {
        return 100;
    }

    @Override
    protected int getSearchLimit() {
        return 10;
    }
}
