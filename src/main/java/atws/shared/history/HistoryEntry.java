package atws.shared.history;

import android.content.ContentValues;

/**
 * getSymbol() is the key that save() matches against the primary column.
 */
public interface HistoryEntry {

    /**
     * @return Entry ID.
     */
    public String getSymbol();

    /**
     * Converts object to database values.
     */
    public ContentValues toContentValues();
}
