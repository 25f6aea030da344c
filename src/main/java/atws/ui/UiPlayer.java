/*
 * A lazily created singleton for picking and running UI scenarios. Playing a scenario only writes
 * a log line, whichever scenario is chosen.
 */
package atws.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import utils.AppLog;

import atws.shared.util.ViewUtils;

public class UiPlayer {
    private boolean disabled;

    private static UiPlayer instance;

    /**
     * Nothing shown here sets this flag to true, and the enable method sets it to false.
     */
    public static boolean isDisabled() {
        return getInstance().disabled;
    }

    public static UiPlayer getInstance() {
        if (instance == null) {
            instance = new UiPlayer();
        }
        return instance;
    }

    /**
     * The type and activity arguments are not used; the call only logs.
     */
    public void playScenario(int type, final Activity activity) {
        AppLog.log("UiPlay disabled during nav menu ");
    }

    public static void enable() {
        getInstance().disabled = false;
    }

    private final static String[] scenarios = new String[]{"Portfolio", "Quotes"};

    /**
     * With a single scenario it plays at once. Otherwise a list dialog is shown, and the chosen
     * row index is passed on as the scenario type. For example, picking "Quotes" passes 1.
     */
    public static void showScenarioPicker(final Activity activity) {
        if (scenarios.length == 1) {
            getInstance().playScenario(0, activity);
        } else {
            ViewUtils.createDialogBuilder(activity).setTitle("Select scenario to play").setItems(scenarios, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(activity, "UiPlay started. type=" + which, Toast.LENGTH_SHORT).show();
                    getInstance().playScenario(which, activity);
                }
            }).create().show();
        }
    }
}
