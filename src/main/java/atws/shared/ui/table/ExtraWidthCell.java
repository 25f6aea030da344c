package atws.shared.ui.table;

/**
 * A cell that widens its content by the spare width the table gives each inflatable column.
 */
public interface ExtraWidthCell {
    void setExtraWidth(int extraWidth);
}
