package common;

/**
 * Holds the app-wide listener that the base layer calls back.
 */
public class AppBase {
    /** The app's hooks into the base layer; every hook has a default, so an empty listener changes nothing. */
    public interface AppBaseListener {
    }

    private static volatile AppBaseListener s_listener;

    public static void setListener(AppBaseListener listener) {
        s_listener = listener;
    }

    public static AppBaseListener getListener() {
        return s_listener;
    }
}
