package marketdata;

/**
 * The direction of a price's last change, as a quote cell marks it.
 */
public enum TickType {
    NONE,
    UP,
    DOWN;

    public boolean isActive() {
        return this != NONE;
    }

    public boolean isUp() {
        return this == UP;
    }

    /** The tick of a price that moved from the previous value to the new one (NONE when either is no number or it did not move). */
    public static TickType of(String previous, String current) {
        try {
            int c = Double.compare(Double.parseDouble(current), Double.parseDouble(previous));
            return c > 0 ? UP : c < 0 ? DOWN : NONE;
        } catch (NumberFormatException | NullPointerException e) {
            return NONE;
        }
    }
}
