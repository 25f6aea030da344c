/*
 * Opens ALPHA's full-screen chart and waits for bars. It then turns SMA on with 500 typed into its
 * period editor and applies the settings. The added series must be SMA(20), averaging the last 20
 * closes, which shows 500 was refused. A second pass types 30 and waits until the chart's task
 * names SMA(30).
 */
package atws.chart;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chart.ChartData;
import app.study.ChartDataSource;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.app.R;
import atws.shared.ui.editor.TwsSpinnerEditor;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class StudiesJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** Types the value into the first parameter editor of the study in the settings (and turns the study on). */
    private static void setFirstParameter(Dialog settings, String study, String value) {
        // Each study is a CheckBox labeled with its name, and its parameter editors are in the row
        // right after it.
        ViewGroup list = settings.findViewById(R.id.chart_studies);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof CheckBox && study.equals(((CheckBox) row).getText().toString())) {
                ((CheckBox) row).setChecked(true);
                // find searches depth-first, so the first TwsSpinnerEditor in that row is the
                // study's first parameter.
                ChartSteps.find(list.getChildAt(i + 1), TwsSpinnerEditor.class).setText(value);
                return;
            }
        }
        // Reached when no checkbox has the study's label.
        throw new AssertionError("no study " + study);
    }

    /** Turning SMA on adds its line, the average of the last closes; its period editor refuses 500 (2..200). */
    @Test public void aStudyTurnedOnAddsItsSeriesAndItsEditorRefusesAValueOutOfRange() throws Exception {
        FullScreenChartActivity chart = ChartSteps.openAlpha();
        // Waits for bars before opening the settings.
        ChartSteps.bars(chart, b -> b.getBuilder().getBarCount() > 0);

        Dialog settings = ChartSteps.settings(chart);
        setFirstParameter(settings, "SMA", "500");
        ChartSteps.apply(settings);
        // Waits for more than one series, which means the study's line has been added.
        ChartDataSource data = ChartSteps.bars(chart, b -> b.getBuilder().getData().getSeriesCount() > 1).getBuilder().getData();
        // The study added last is the last series.
        int sma = data.getSeriesCount() - 1;
        // The period stays at 20, not the 500 typed.
        assertEquals("SMA(20)", data.getSeriesName(sma));
        ChartData line = data.getData(sma, 0);
        int last = data.getBarCount() - 1;
        long sum = 0;
        // The window from last-19 to last is 20 bars: with last = 99, bars 80 to 99.
        for (int i = last - 19; i <= last; i++) {
            sum += data.getBarAt(i).getClose();
        }
        // A delta of 1 allows for rounding between the exact mean and the line's stored whole
        // value.
        assertEquals(sum / 20.0, line.getBarAt(last).getClose(), 1);
        // Bar 18 is the 19th bar, with fewer than 20 closes behind it, so Long.MAX_VALUE marks
        // that there is no value yet.
        assertEquals(Long.MAX_VALUE, line.getBarAt(18).getClose()); // no average before 20 bars

        settings = ChartSteps.settings(chart);
        setFirstParameter(settings, "SMA", "30");
        ChartSteps.apply(settings);
        // 30 is within the range, so the chart's task takes it.
        ChartSteps.bars(chart, b -> b.getBuilder().getData().getTask().toString().contains("SMA(30)"));
    }
}
