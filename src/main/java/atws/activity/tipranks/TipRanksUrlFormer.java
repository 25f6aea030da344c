package atws.activity.tipranks;

/**
 * Builds the address of the analyst ratings web page for a contract, and keeps the session part of
 * it until logout.
 */
public class TipRanksUrlFormer {
    private static String s_sessionToken;

    /** The parts of the analyst ratings page. */
    public enum Widget {
        ANALYST_RATINGS
    }

    private TipRanksUrlFormer() {
    }

    public static String sessionToken() {
        return s_sessionToken;
    }

    /**
     * Forgets the session of the user who logged out.
     */
    public static void reset() {
        s_sessionToken = null;
    }
}
