package atws.shared.activity.order;

/**
 * A switch next to an attached order (e.g. its own order type) that, when on, hides the hint.
 */
public interface AttachSwitchControl {
    boolean isSwitchedOn();
}
