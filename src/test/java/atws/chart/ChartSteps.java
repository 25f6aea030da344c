package atws.chart;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.login.LoginSteps;
import atws.shared.chart.ChartDataSnapshot;
import atws.shared.chart.ChartView;

/** Steps of the chart jobs: the chart a screen shows and the bars it paints. */
public final class ChartSteps {
    private ChartSteps() {
    }

    /** The chart view under the screen's content. */
    public static ChartView chart(Activity a) {
        return find(a.getWindow().getDecorView());
    }

    private static ChartView find(View v) {
        if (v instanceof ChartView) {
            return (ChartView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ChartView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the screen's chart paints bars that meet the condition; returns them. */
    public static ChartDataSnapshot.BarSnapshot bars(Activity a, java.util.function.Predicate<ChartDataSnapshot.BarSnapshot> condition) {
        ChartDataSnapshot[] shown = new ChartDataSnapshot[1];
        boolean ok = LoginSteps.waitFor(() -> {
            ChartView view = chart(a);
            shown[0] = view == null ? null : view.getChartPaintData();
            return shown[0] instanceof ChartDataSnapshot.BarSnapshot && condition.test((ChartDataSnapshot.BarSnapshot) shown[0]);
        });
        assertTrue("chart shows " + (shown[0] instanceof ChartDataSnapshot.BarSnapshot
                ? ((ChartDataSnapshot.BarSnapshot) shown[0]).getBuilder().getData() : shown[0] == null ? null : shown[0].getMessage()), ok);
        return (ChartDataSnapshot.BarSnapshot) shown[0];
    }
}
