/*
 * Shows a dialog of the exchanges behind a snapshot value, with the bboExchange on the first line
 * above the exchange list.
 */
package atws.shared.activity.snapshot;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import atws.shared.R;

/**
 * Shows the exchanges behind a snapshot value (the best one first).
 */
public class ExchangeLinkOpener {
    private ExchangeLinkOpener() {
    }

    public static void openLink(Activity activity, String bboExchange, Object exchanges) {
        String list = exchanges == null ? "" : String.valueOf(exchanges);
        // Nothing shows without an activity, or with neither a list nor a bboExchange; a null list
        // counts as empty.
        if (activity == null || (list.isEmpty() && bboExchange == null)) {
            return;
        }
        // With bboExchange "A" and list "B,C" the message is "A", a line break, then "B,C".
        new AlertDialog.Builder(activity)
                .setTitle(R.string.EXCHANGES)
                .setMessage(bboExchange == null ? list : bboExchange + (list.isEmpty() ? "" : "\n" + list))
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
