package atws.shared.activity.scanners;

/**
 * Told when the user's cloud scanners changed, or could not be loaded.
 */
public interface CloudScannersListener {
    void onRefresh();

    void onCloudFailed();
}
