package atws.shared.ui.table;

import android.widget.BaseAdapter;

/**
 * A table shown in a ListView, whose rows follow a data source while the table is active (its list
 * shows it) and keep still while it is not.
 */
public abstract class TableAdapter extends BaseAdapter implements TableAdapterBase, TableScroller<Object> {
    private boolean m_active = true;

    public boolean isActive() {
        return m_active;
    }

    /** The table is shown: it follows its data again, from what the data is now. */
    public void activate() {
        m_active = true;
        notifyDataSetChanged();
    }

    public void deactivate() {
        m_active = false;
    }

    /** A table of a list follows its list's own scrolling: a position from outside needs nothing done. */
    @Override
    public void scrollToPosition(long position) {
    }

    @Override
    public void rebind() {
        notifyDataSetChanged();
    }
}
