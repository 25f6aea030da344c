package study;

/**
 * How the values of a study are drawn: as a line, as bars up from the axis' bottom (volume) or as
 * bars around zero (an oscillator); on the price chart or in a chart of their own below it.
 */
public final class StudyBarSettings {
    private StudyBarSettings() {
    }

    public enum BarMode {
        LINE,
        HISTOGRAM,
        ZERO_BAR;

        public static BarMode fromKey(String key) {
            for (BarMode m : values()) {
                if (m.name().equalsIgnoreCase(key)) {
                    return m;
                }
            }
            return LINE;
        }
    }

    public enum Placement {
        MAIN_CHART,
        SEPARATE_CHART;

        public static Placement fromKey(String key) {
            return "separate".equalsIgnoreCase(key) ? SEPARATE_CHART : MAIN_CHART;
        }
    }
}
