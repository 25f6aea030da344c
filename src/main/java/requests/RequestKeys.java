package requests;

/**
 * The commands of snapshot requests (app.control.Control.requestSnapshotCommand).
 */
public class RequestKeys {
    public static String timezones() {
        return "timezones";
    }
}
