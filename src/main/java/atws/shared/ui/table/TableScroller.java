package atws.shared.ui.table;

/**
 * A table that can be scrolled to a row position from outside (by a swipe on its header).
 */
public interface TableScroller<T> extends android.widget.ListAdapter {
    void scrollToPosition(long position);
}
