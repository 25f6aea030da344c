package atws.shared.ui;

/**
 * Something shown that its content can close (a dialog).
 */
public interface Dismissible {
    void dismiss();
}
