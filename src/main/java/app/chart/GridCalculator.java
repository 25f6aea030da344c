package app.chart;

/**
 * The distance between two grid lines of a value axis: a round step (1, 2 or 5 times a power of
 * ten, never below the unit) that leaves at least three text heights between lines.
 */
public final class GridCalculator {
    private GridCalculator() {
    }

    /**
     * @param pixels    the axis' length in pixels
     * @param top       the value at one end
     * @param bottom    the value at the other end
     * @param textSize  the labels' text size in pixels
     * @param unit      the smallest step (one price increment in values); 0 for none
     */
    public static long calculateSegment(int pixels, long top, long bottom, float textSize, long unit) {
        long range = Math.abs(top - bottom);
        int lines = Math.max(1, (int) (Math.abs(pixels) / Math.max(1f, 3 * textSize)));
        double raw = Math.max(1, range) / (double) lines;
        double power = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = power;
        for (double m : new double[]{1, 2, 5, 10}) {
            step = m * power;
            if (step >= raw) {
                break;
            }
        }
        return Math.max(Math.max(1, unit), Math.round(step));
    }
}
