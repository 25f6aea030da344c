package atws.shared.ui.component;

/**
 * A table row that shows a shadow at its fixed columns while the row is scrolled sideways.
 */
public interface SwipeableRow {
    void setShadowVisible(boolean visible);
}
