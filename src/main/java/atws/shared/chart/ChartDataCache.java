package atws.shared.chart;

import java.util.HashMap;
import java.util.Map;

import app.study.ChartDataSource;

/**
 * Chart data already loaded, by chart task key, so a chart re-opened in the same session shows at
 * once. Cleared at logout.
 */
public class ChartDataCache {
    private static final Map<String, ChartDataSource> s_cache = new HashMap<>();

    private ChartDataCache() {
    }

    /** A new session: no data (nor the last session's charts waiting for it), and the study configuration is loaded again. */
    public static synchronized void reset() {
        s_cache.clear();
        app.control.Control.getInstance().getStudyDataLoader().cancelAll();
        chart.StudyConfig.reset();
    }
}
