package atws.activity.swiftorder;

/**
 * What the swift order page tells its screen.
 */
public interface SwiftOrderView {
    /**
     * @param workingQty the quantity of working orders, null when there are none
     */
    void updateLiveOrders(String workingQty);

    void showConsolidatedDialog();

    void showSnapshotDialog();
}
