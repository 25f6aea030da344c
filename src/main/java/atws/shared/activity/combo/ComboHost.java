package atws.shared.activity.combo;

import android.app.Activity;
import android.view.View;

/**
 * The option chain screen as its tabs controller sees it.
 */
public interface ComboHost {
    <T extends View> T findViewById(int id);

    ScreenHost getModel();

    Activity getActivity();

    /** @return true when the exchange differs from the one shown (the chain loads again) */
    boolean changeExchange(String exchange);

    void selectExpiry(String expiry);

    /** Opens the settings at the item named. */
    void openSettings(String item);
}
