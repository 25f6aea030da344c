package atws.shared.activity.base;

/**
 * The data side of a table: the model (Key) and record (Param) it shows, and the row the user selected.
 */
public interface TableDataHandler<Key, Param> {
    Key getActivityModel();

    Param getRecord();

    void setSelected(Object selected, boolean notify);
}
