package atws.shared.history;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import utils.AppLog;

import java.util.ArrayList;

/**
 * Base class that provides access to a recent entries database.
 * <p>
 * Entries are looked up by a primary column, which subclasses define. An index is built on this column
 * when the database is created.
 * <p>
 * The secondary column is used for purging and ordering and should be incrementing, e.g. a date or timestamp.
 * An index is built on it as well: purging deletes the rows with the lowest values, search returns the
 * most recent entries first.
 */
public abstract class HistoryDatabase<R extends HistoryEntry> extends SQLiteOpenHelper {

    private final String tableName;

    /**
     * The argument names the database file. The SQL table is named by getTableName() and may
     * differ; the upgrade log message uses this file name.
     */
    protected HistoryDatabase(Context context, String tableName, int version) {
        super(context, tableName, null, version);
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only indexes are built here. Subclasses must create the table first and then call this
        // method.
        db.execSQL("CREATE INDEX " + getPrimaryIndexName() + " ON " + getTableName() + " (" + getPrimaryColumn() + ")");
        db.execSQL("CREATE INDEX " + getSecondaryIndexName() + " ON " + getTableName() + " (" + getSecondaryColumn() + ")");
    }

    /**
     * @return Array of columns to be read from DB when performing search.
     */
    protected String[] getSearchColumns() { return new String[] { getPrimaryColumn() }; }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.log("Database " + tableName + " is upgraded from version " + oldVersion + " to " + newVersion, true);
        // Every stored row is discarded and the schema rebuilt, unless a subclass overrides this
        // to carry rows across.
        dropTables(db);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.log("Database " + getTableName() + " is downgraded from version " + oldVersion + " to " + newVersion, true);
        dropTables(db);
        onCreate(db);
    }

    /**
     * Helper function that contains SQL statements for dropping the tables created on {@link #onCreate}.
     *
     * @param db Database to drop tables from.
     */
    protected void dropTables(SQLiteDatabase db) {
        // Indexes are dropped before their table. IF EXISTS lets this run even when nothing was
        // created yet.
        db.execSQL("DROP INDEX IF EXISTS " + getPrimaryIndexName());
        db.execSQL("DROP INDEX IF EXISTS " + getSecondaryIndexName());
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
    }

    /**
     * Adds record to DB or updates existing record (if exists).
     */
    public void save(R entry) {
        // Only existence matters, so one column and a limit of "1" are enough. The entry's symbol
        // is bound as a query argument, so it must not be null.
        String[] projection = { getPrimaryColumn() };
        String selection = getPrimaryColumn() + " = ?";
        String[] selectionArgs = { entry.getSymbol() };
        
        // The database is closed when the call returns, so each call opens it again.
        try (SQLiteDatabase database = getWritableDatabase();
             Cursor cursor = database.query(getTableName(), projection, selection, selectionArgs, null, null, null, "1")) {
            if (cursor.getCount() > 0) {
                // Every row whose primary column equals the symbol is rewritten with the entry's
                // full values.
                database.update(getTableName(), entry.toContentValues(), selection, selectionArgs);
            } else {
                database.insertOrThrow(getTableName(), null, entry.toContentValues());
            }
        }
    }

    /**
     * Returns most probable entries (essentially symbols) ordered by most recent usage.
     *
     * @param keyword pattern which will be compared against "keyword%" resulting pattern (symbols starting with keyword).
     */
    public ArrayList<R> search(String keyword) {
        String[] projection = getSearchColumns();

        String selection = null;
        String[] selectionArgs = null;

        // A null keyword applies no filter and returns the most recent rows up to the limit. An
        // empty keyword gives the pattern "%", which also matches every row. '%' and '_' inside
        // the keyword act as LIKE wildcards.
        if (keyword != null) {
            selection = getPrimaryColumn() + " LIKE ?";
            selectionArgs = new String[] { keyword + "%" };
        }

        String sortOrder = getSecondaryColumn() + " DESC";

        try (SQLiteDatabase database = getReadableDatabase();
             Cursor cursor = database.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder,
                     Integer.toString(getSearchLimit())) ) {
            ArrayList<R> result = new ArrayList<>(getSearchLimit());
            while (cursor.moveToNext()) {
                result.add(readEntry(cursor));
            }
            return result;
        }
    }

    /**
     * The cursor is positioned on a row holding only the columns from getSearchColumns().
     */
    protected abstract R readEntry(Cursor cursor);

    /**
     * When the table holds more than {@link #getMaxRows()} rows, removes the rows with the lowest
     * secondary column value.
     */
    public void trim() {
        try (SQLiteDatabase database = getWritableDatabase()) {
            long entries = DatabaseUtils.queryNumEntries(database, getTableName());
            // For example, 105 rows with getMaxRows() 100 give 5. At or below the cap, nothing is
            // deleted.
            long excessEntries = entries - getMaxRows();
            if (excessEntries > 0) {
                String[] projection = { getSecondaryColumn() };

                String selection = null;
                String[] selectionArgs = null;

                String sortOrder = getSecondaryColumn() + " ASC";

                try (Cursor cursor = database.query(getTableName(), projection, selection, selectionArgs, null, null, sortOrder,
                        Long.toString(excessEntries))) {
                    if (cursor.moveToLast()) {
                        database.delete(getTableName(), getSecondaryColumn() + " <= ?", new String[] { Long.toString(cursor.getLong(0)) });
                    }
                }
            }
        }
    }

    protected abstract String getTableName();

    protected abstract String getPrimaryIndexName();

    protected abstract String getSecondaryIndexName();

    /**
     * save() matches this column against getSymbol(), and search() matches it by prefix.
     */
    protected abstract String getPrimaryColumn();

    /**
     * Sorted descending by search() and ascending by trim(). trim() reads it with getLong, so it
     * must hold integers.
     */
    protected abstract String getSecondaryColumn();

    protected abstract int getMaxRows();

    /**
     * Also used as the initial capacity of the result list.
     */
    protected abstract int getSearchLimit();
}
