package atws.shared.activity.booktrader;

import android.view.View;

/**
 * The book trader's screen that moves an order to another price, as its logic uses it.
 */
public interface ModifyOrderView {
    View contentView();

    /** Sends the change (once until the answer came). */
    void doTransmit(int orderType);

    int statusBarColor();
}
