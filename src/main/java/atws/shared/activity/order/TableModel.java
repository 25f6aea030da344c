package atws.shared.activity.order;

/**
 * A table's rows, as a list shows them.
 */
public interface TableModel {
    int getCount();

    Object getItem(int position);
}
