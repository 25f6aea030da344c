package atws.shared.activity.booktrader;

import android.app.Activity;

/**
 * The book trader's ladder screen as its logic sees it.
 */
public interface BookTraderView {
    /** Scrolls the ladder so that the row at the position is in its middle. */
    void recenterTable(int position);

    /** Opens the orders of the ladder's contract. */
    void openLiveOrders();

    Activity getActivity();
}
