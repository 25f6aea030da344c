package atws.shared.activity.scanners;

import app.control.Control;

/**
 * The user's scanners kept in the cloud (watchlist pages of the scanner kind), shown with the server's scanners.
 */
public final class CloudScanners {
    private CloudScanners() {
    }

    public static boolean isEnabled() {
        return Control.getInstance().getReadOnlyState().isCcpScannersEnabled();
    }
}
