package atws.shared.activity.order;

/**
 * Marker interface.
 */
public interface OrderMarker {
}
