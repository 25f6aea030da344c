package atws.shared.activity.order;

/**
 * The switch that attaches an order (profit taker, stop loss) to the one being entered.
 */
public interface AttachToggleControl {
    boolean isChecked();
}
