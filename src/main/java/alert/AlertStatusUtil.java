package alert;

/**
 * Rules on alert states.
 */
public class AlertStatusUtil {

    /** An alert may take the default settings while it is new or inactive. */
    public static boolean isDefaultable(AlertStatus status) {
        return status == null || !status.getActive();
    }
}
