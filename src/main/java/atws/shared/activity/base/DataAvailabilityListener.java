package atws.shared.activity.base;

/**
 * Asked whether delayed market data is accepted for the symbols collected in a DataAvailabilityBatch.
 */
public interface DataAvailabilityListener {
    String getMdDialogMessage();

    void onDataAvailabilitySelected(boolean liveSelected);

    void clearStorage();
}
