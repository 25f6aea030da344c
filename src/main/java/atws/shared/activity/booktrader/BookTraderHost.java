package atws.shared.activity.booktrader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import atws.shared.model.RecordUpdateListener;

/**
 * The book trader's order entry screen as its panel (OrderEntryBase) uses it; it hears the
 * contract's market data.
 */
public interface BookTraderHost extends RecordUpdateListener {
    Activity getActivity();

    TextView getTitleView();

    <T extends View> T findViewById(int id);

    LayoutInflater getLayoutInflater();

    int statusBarColor();

    /** Sends the order of a trade button (its order type code, 100 to 104). */
    void doTransmit(int orderType);

    void changedByUser(boolean changedByUser);
}
