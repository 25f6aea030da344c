package callbacks;

import atws.shared.activity.scanners.ScannersListModel;

/**
 * The controller of the scanners list, as its model sees it: the model it loads, and what it is told of the
 * loading; retry asks for the list again.
 */
public interface ScannersListListener {
    ScannersListModel getModel();

    /** The list changed. */
    void onRefresh();

    /** The server refused the list. */
    void onFailed(String errorMsg);

    /** The list could not be asked for (no connection). */
    void onLoadFailed();

    void retry();
}
