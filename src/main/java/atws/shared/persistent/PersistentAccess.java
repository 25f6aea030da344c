package atws.shared.persistent;

import utils.AppLog;

/**
 * The stored screen descriptors that depend on the server's column mapping.
 */
public class PersistentAccess {

    private static volatile int s_generation;

    /** The column mapping changed: descriptors built from the old one are out of date. */
    public static void refresh() {
        s_generation++;
        AppLog.log("PersistentAccess.refresh() generation=" + s_generation, true);
    }

}
