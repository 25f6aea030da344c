package utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of rows that, when asked to, remembers whether it changed since the changes were last cleared.
 */
public class ItemList<T> extends ArrayList<T> {

    /** An item of a list with several kinds of rows. */
    public static class Item {
        /** The row kind; 0 unless the item says otherwise. */
        public int getItemType() {
            return 0;
        }
    }

    private final boolean m_trackChanges;
    private boolean m_changed;

    public ItemList(boolean trackChanges) {
        m_trackChanges = trackChanges;
    }

    private void changed() {
        if (m_trackChanges) {
            m_changed = true;
        }
    }

    public boolean hasChanges() {
        return m_changed;
    }

    public void clearChanges() {
        m_changed = false;
    }

    @Override public boolean add(T item) { changed(); return super.add(item); }
    @Override public void add(int index, T item) { changed(); super.add(index, item); }
    @Override public T remove(int index) { changed(); return super.remove(index); }
    @Override public boolean remove(Object o) { boolean r = super.remove(o); if (r) { changed(); } return r; }
    @Override public boolean removeAll(Collection<?> c) { boolean r = super.removeAll(c); if (r) { changed(); } return r; }
    @Override public boolean addAll(Collection<? extends T> c) { changed(); return super.addAll(c); }
    @Override public T set(int index, T item) { changed(); return super.set(index, item); }
    @Override public void clear() { changed(); super.clear(); }
}
