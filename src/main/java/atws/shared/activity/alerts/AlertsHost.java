package atws.shared.activity.alerts;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

/**
 * The screen listing the alerts, as the alerts list controller uses it.
 */
public interface AlertsHost {
    AlertsTable getModel();

    ListView getTheList();

    Activity getActivity();

    View contentView();

    /** The subscription loading the table's alerts. */
    AlertsSubscription getTheSubscription(AlertsTable model);

    <T extends View> T findViewById(int id);

    /** Shows the server's refusal of an alert request. */
    void showError(String message);
}
