package atws.shared.activity.order;

/**
 * View related callbacks to support order updates.
 */
public interface OrderUpdateCallbacks extends OrderViewCallbacks {

    /**
     * Event for orderId change.
     */
    void onOrderIdChanged(Long orderId);
}
