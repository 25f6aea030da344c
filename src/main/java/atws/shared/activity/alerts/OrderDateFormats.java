package atws.shared.activity.alerts;

import android.app.Dialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * How date fields of orders and alerts write a date, and closing their pickers.
 */
public final class OrderDateFormats {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);

    private OrderDateFormats() {
    }

    /** Closes the pickers that are showing. */
    public static void dismissPickers(Dialog... pickers) {
        for (Dialog d : pickers) {
            if (d != null && d.isShowing()) {
                d.dismiss();
            }
        }
    }
}
