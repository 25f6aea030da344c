package atws.shared.activity.table;

/**
 * Told how an export of the table state ended.
 */
public interface ExportListener {
    void onSuccess();

    void onFailure();
}
