package atws.shared.news;

import android.app.Dialog;
import android.util.SparseArray;

import atws.shared.ui.table.TableAdapter;

/**
 * The headlines' list of a news section with the dialogs it showed, kept by their ids.
 */
public class NewsDataHolder {
    private TableAdapter m_adapter;
    private final SparseArray<Dialog> m_dialogs = new SparseArray<>();

    public TableAdapter getAdapter() {
        return m_adapter;
    }

    /** The list's adapter, made once the table holding this data exists. */
    public void setAdapter(TableAdapter adapter) {
        m_adapter = adapter;
    }

    /** The dialog of the id that the section showed before; null for none. */
    public Dialog createDialog(int id) {
        return m_dialogs.get(id);
    }

    public void storeDialog(int id, Dialog dialog) {
        m_dialogs.put(id, dialog);
    }
}
