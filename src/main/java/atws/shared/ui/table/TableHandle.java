package atws.shared.ui.table;

/**
 * The table a view host shows its rows in.
 */
public interface TableHandle {
}
