package atws.shared.ui.table;

/**
 * A cell that wants to know the width available to the whole row.
 */
public interface Logger2 {
    void setAvailableWidth(int width);
}
