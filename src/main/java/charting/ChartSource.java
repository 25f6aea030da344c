package charting;

import app.chart.ChartData;
import study.StudyBarSettings;

/**
 * What a chart is drawn from beside its price bars.
 */
public interface ChartSource {

    /**
     * The studies of a chart: series i (a study) has getBarCount(i) lines, each a ChartData over the
     * chart's bars, drawn in its bar mode on the main chart or a separate one.
     */
    interface SeriesSource {
        int getSeriesCount();

        String getSeriesName(int series);

        int getBarCount(int series);

        ChartData getData(int series, int line);

        /** The bar size of the line's values ("15min", "1h"...); null for the chart's own. */
        String getBarSize(int series, int line);

        StudyBarSettings.BarMode getBarMode(int series, int line);

        StudyBarSettings.Placement getPlacement(int series, int line);

        /** The index of the study among the chart's studies (its colour). */
        int getStudyIndex(int series, int line);
    }

    /** Bar sizes as the chart keys write them: "15min", "1h", "1d", "1w", "1m" (month), "1y". */
    final class BarSizes {
        private BarSizes() {
        }

        /** The minutes of a bar size; 0 for a text that is none. */
        public static int parseMinutes(String barSize) {
            if (barSize == null) {
                return 0;
            }
            String s = barSize.trim().toLowerCase();
            int i = 0;
            while (i < s.length() && Character.isDigit(s.charAt(i))) {
                i++;
            }
            if (i == 0) {
                return 0;
            }
            int n = Integer.parseInt(s.substring(0, i));
            String unit = s.substring(i);
            if (unit.startsWith("min")) {
                return n;
            } else if (unit.equals("h")) {
                return n * 60;
            } else if (unit.equals("d")) {
                return n * 60 * 24;
            } else if (unit.equals("w")) {
                return n * 60 * 24 * 7;
            } else if (unit.equals("m")) {
                return n * 60 * 24 * 30;
            } else if (unit.equals("y")) {
                return n * 60 * 24 * 365;
            }
            return 0;
        }
    }
}
