/*
 * Finds an expiry by comparing ids one by one, so indexOf gives the first match, or -1 if none
 * matches. The selection is an index into the mutable entry list, and getSelected returns null
 * when that index is out of range.
 */
package atws.shared.activity.combo;

import java.util.ArrayList;
import java.util.List;

/**
 * The expiries of the chain in the order the server lists them, and the one selected (-1: none yet).
 */
public class ComboExpiries {
    private final List<ComboChainEntry> m_entries = new ArrayList<ComboChainEntry>();
    private int m_selected = -1;

    public List<ComboChainEntry> getEntries() {
        return m_entries;
    }

    public boolean contains(String expiry) {
        return indexOf(expiry) >= 0;
    }

    public int indexOf(String expiry) {
        for (int i = 0; i < m_entries.size(); i++) {
            if (m_entries.get(i).getId().equals(expiry)) {
                return i;
            }
        }
        return -1;
    }

    public ComboChainEntry getSelected() {
        return m_selected >= 0 && m_selected < m_entries.size() ? m_entries.get(m_selected) : null;
    }

    public int getSelectedIndex() {
        return m_selected;
    }

    /**
     * Only classes in this package can change the selection, and the index is not checked against
     * the list.
     */
    void setSelectedIndex(int selected) {
        m_selected = selected;
    }
}
