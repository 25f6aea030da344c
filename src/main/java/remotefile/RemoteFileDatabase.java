/*
 * Keeps file metadata in an SQLite database with two tables of the same schema, one per MetaTable
 * value, each holding the five COLUMNS. The constructor opens a writable handle once so that both
 * tables and their indexes exist, and any change of schema version drops and recreates both
 * tables, losing the stored rows. Saves are upserts keyed by url, a lookup returns at most one row
 * matched on a url prefix, and queryAndDelete reads and then deletes the rows matching a
 * selection. Each public method opens its own database handle and closes it through
 * try-with-resources.
 */
package remotefile;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import utils.AppLog;

import atws.shared.app.AppHolder;

import java.util.ArrayList;
import java.util.List;

public class RemoteFileDatabase extends SQLiteOpenHelper {

    /**
     * The order matters: FileMetaData.toContentValues maps by index into this array, and
     * FileMetaData.fromCursor reads positions 0 to 4.
     */
    public static final String[] COLUMNS = { "url", "etag", "fileName", "date", "etagCheckDate" };

    public enum MetaTable {
        ImageFile {
            @Override
            public String getTableName() {
                return "metaImage";
            }
        },
        WebAppFile {
            @Override
            public String getTableName() {
                return "webAppFileMetaData";
            }
        };

        public abstract String getTableName();
    }

    public RemoteFileDatabase() {
        // Schema version 2; an existing database with another version goes through onUpgrade or
        // onDowngrade, which both wipe the tables.
        super(AppHolder.instance().getContext().getApplicationContext(), "atws_remote_file_meta_data", null, 2);
        // Opening here runs onCreate or onUpgrade when needed, and createTables also covers a
        // database whose tables are missing; every statement uses IF NOT EXISTS, so running it
        // again changes nothing.
        try (SQLiteDatabase wdb = getWritableDatabase()) {
            createTables(wdb);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        createImageIndexes(db);
        createWebAppIndexes(db);
    }

    static private void createImageIndexes(SQLiteDatabase db) {
        createTable(db, MetaTable.ImageFile);
        db.execSQL("CREATE INDEX IF NOT EXISTS urlIndex ON "
                + MetaTable.ImageFile.getTableName() + " (url)");
        db.execSQL("CREATE INDEX IF NOT EXISTS dateIndex ON "
                + MetaTable.ImageFile.getTableName() + " (date)");
    }

    static private void createWebAppIndexes(SQLiteDatabase db) {
        createTable(db, MetaTable.WebAppFile);
        db.execSQL("CREATE INDEX IF NOT EXISTS fileNameIndex ON "
                + MetaTable.WebAppFile.getTableName() + " (fileName)");
    }

    static private void createTable(final SQLiteDatabase db, MetaTable table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table.getTableName()
                + " (url TEXT NOT NULL,"
                + "etag TEXT NOT NULL,"
                + "fileName TEXT NOT NULL,"
                + "date INTEGER NOT NULL,"
                + "etagCheckDate INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.info("atws_remote_file_meta_data is upgraded.");
        recreateTables(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.info("atws_remote_file_meta_data is downgraded.");
        recreateTables(db);
    }

    /**
     * Drops both tables instead of migrating, so every stored metadata row is lost on any version
     * change in either direction.
     */
    private void recreateTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + MetaTable.ImageFile.getTableName());
        db.execSQL("DROP TABLE IF EXISTS " + MetaTable.WebAppFile.getTableName());
        onCreate(db);
    }

    /**
     * Returns every row that matches selection and args, then deletes those rows with the same
     * selection; a null selection reads and deletes the whole table. The columns must be null or
     * follow COLUMNS order, because fromCursor reads by position.
     */
    public List<FileMetaData> queryAndDelete(
            String tableName, String[] columns, String selection, String[] args) {
        try (SQLiteDatabase wdb = getWritableDatabase();
             Cursor cursor = wdb.query(tableName, columns, selection, args, null, null, null)) {
            final List<FileMetaData> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                list.add(FileMetaData.fromCursor(cursor));
            }
            wdb.delete(tableName, selection, args);
            return list;
        }
    }

    public void saveMetaData(FileMetaData data, MetaTable tableName) {
        // Rows are keyed by url: an existing row with this url is overwritten, otherwise a new row
        // is inserted.
        upsertMetaData(data, tableName, "url = ?", new String[] { data.getUrl() });
    }

    private void upsertMetaData(
            FileMetaData data, MetaTable tableName, String selection, String[] selectionArgs) {
        String tableNameString = tableName.getTableName();
        try (SQLiteDatabase db = getWritableDatabase();
             Cursor needUpdate = db.query(
                     tableNameString, COLUMNS, selection, selectionArgs, null, null, null, "1")) {
            // The probe query is limited to one row, but update changes every matching row, so all
            // rows that share the url get the new values.
            if (needUpdate.getCount() > 0) {
                db.update(tableNameString, data.toContentValues(), selection, selectionArgs);
            } else {
                // insertOrThrow throws SQLException when the insert fails, for example when a null
                // field breaks a NOT NULL column.
                db.insertOrThrow(tableNameString, null, data.toContentValues());
            }
        }
    }

    public FileMetaData findMetaByUrlPrefix(String urlPrefix, MetaTable tableName) {
        // Compares the first length(prefix) characters of url with the prefix, so prefix "ab"
        // matches "abc" but not "xab"; unlike LIKE, % and _ in the prefix match only themselves. A
        // null prefix leaves no WHERE clause and returns whichever row comes first.
        final String where = urlPrefix == null ? null : "substr(url, 1, length(?)) = ?";
        final String[] whereArgs = urlPrefix == null ? null : new String[] { urlPrefix, urlPrefix };
        return queryFirstMeta(tableName, where, whereArgs);
    }

    private FileMetaData queryFirstMeta(MetaTable table, String where, String[] whereArgs) {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.query(
                     table.getTableName(), COLUMNS, where, whereArgs, null, null, null, "1")) {
            FileMetaData result = null;
            // With limit "1" the loop runs at most once; result stays null when no row matches.
            while (cursor.moveToNext()) {
                result = FileMetaData.fromCursor(cursor);
            }
            return result;
        }
    }
}
