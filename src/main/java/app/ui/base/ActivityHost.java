/*
 * Host contract for an activity screen: view and partition callbacks plus errors, busy state and
 * open/close.
 */
package app.ui.base;

import atws.shared.activity.partitions.PartitionHost;

public interface ActivityHost extends PartitionHost.Callbacks, ViewHost {
    void showError(String errorText, int errorSeverity);
    void setBusy(boolean busy);
    void onClose();
    void onOpen();
}
