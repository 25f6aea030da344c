package study;

import app.chart.ChartTask;
import app.study.ChartDataSource;

/**
 * Told of the data loaded for a chart task, or that the task was replaced (null: dropped, with the
 * reason to show).
 */
public interface StudyDataListener {
    void onTaskChanged(ChartTask original, ChartTask replaced, String reason);

    void onDataLoaded(ChartTask task, ChartDataSource data);
}
