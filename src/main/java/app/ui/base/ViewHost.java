/*
 * Host side of a table view: table access, row creation, UI-thread scheduling, loading state and
 * refresh.
 */
package app.ui.base;

import positions.PositionTradeInfo;

import atws.shared.ui.table.TableHandle;

public interface ViewHost {
    TableHandle getTable();
    AbstractDataItem createRequest(PositionTradeInfo source);
    void runOnUi(Runnable task);
    void setLoading(boolean loading);
    void refresh();
}
