/*
 * Holds the metadata of one stored remote file and converts it to and from the row form kept by
 * RemoteFileDatabase. toContentValues writes the five fields under the names in
 * RemoteFileDatabase.COLUMNS, and fromCursor reads them back by position, so the two depend on
 * that column order staying in step.
 */
package remotefile;

import android.content.ContentValues;
import android.database.Cursor;

public class FileMetaData {

    private final String url;
    private final String etag;
    private final String fileName;
    /**
     * Has no getter; it only reaches the database through toContentValues.
     */
    private final long date;
    /**
     * The only mutable field; setEtagCheckDate changes this object in memory and does not itself
     * write a row.
     */
    private long etagCheckDate;

    public String getUrl() { return url; }
    public String getEtag() { return etag; }
    public String getFileName() { return fileName; }

    public long getEtagCheckDate() { return etagCheckDate; }
    public void setEtagCheckDate(long etagCheckDate) { this.etagCheckDate = etagCheckDate; }

    public FileMetaData(String imageUrl, String imageEtag, String imageFile, long imageDate, long etagCheckDate) {
        url = imageUrl;
        etag = imageEtag;
        fileName = imageFile;
        date = imageDate;
        this.etagCheckDate = etagCheckDate;
    }

    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();

        cv.put(RemoteFileDatabase.COLUMNS[0], url);
        cv.put(RemoteFileDatabase.COLUMNS[1], etag);
        cv.put(RemoteFileDatabase.COLUMNS[2], fileName);
        cv.put(RemoteFileDatabase.COLUMNS[3], date);
        cv.put(RemoteFileDatabase.COLUMNS[4], etagCheckDate);

        return cv;
    }

    /**
     * Reads columns 0 to 4 by index, so the cursor must select COLUMNS in that order or select all
     * columns, since both tables are created in that order.
     */
    public static FileMetaData fromCursor(Cursor cursor) {
        return new FileMetaData(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getLong(3),
                cursor.getLong(4));
    }

    @Override public String toString() {
        return new StringBuilder(fileName).append(":").append(url).append("(").append(etag).append(")").toString();
    }
}
