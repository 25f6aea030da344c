package atws.shared.activity.base;

/**
 * An activity that hosts market data rows (through its fragment).
 */
public interface ActivityHost {
    interface Listener extends MarketDataHost.Listener {
    }
}
