/*
 * Callbacks a chart host receives for data updates, errors and touches on trader lines, plus
 * queries for subscription handling, chart size and colors.
 */
package atws.shared.chart;

import android.view.MotionEvent;

import app.chart.ChartTask;
import model.ActivityModel;

public interface ChartEventListener {
    void onDataUpdate(ChartTask task, ChartDataSnapshot paintData);

    void onError(String error, ChartTask task);

    void onChartTouch(ChartTraderLine event, MotionEvent motionEvent);

    boolean canHandle(ActivityModel subscription);

    int getChartWidth();

    int getChartHeight();

    ChartColors getRenderer();
}
