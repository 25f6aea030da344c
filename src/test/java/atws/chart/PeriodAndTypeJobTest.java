package atws.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chart.ChartType;
import app.study.ChartDataSource;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.selectcontract.SearchSteps;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WatchlistHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class PeriodAndTypeJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The chart shows the bars of the chosen bar size, ending at the last price; another one and another chart type redraw it. */
    @Test public void anotherBarSizeAndChartTypeRedrawTheChart() throws Exception {
        FullScreenChartActivity chart = ChartSteps.openAlpha();
        ChartDataSource data = ChartSteps.bars(chart, b -> b.getBuilder().getBarCount() > 0).getBuilder().getData();
        assertEquals(10000, data.getBarAt(data.getBarCount() - 1).getClose()); // ALPHA's last, 100.00
        // the volume bars are ALPHA's trades in their time: all it traded so far
        java.util.Map<Integer, String> alpha = server.state().contract("1001@SMART").values;
        assertEquals(Long.parseLong(alpha.get(9)), volume(data));

        // a trade at a new last price; the 1h bars end there and count it
        WatchlistHandler.of(server).setQuote("1001@SMART", 100.40, 100.60, 100.50);
        ChartSteps.selectTab(chart, "1h");
        data = ChartSteps.bars(chart, b -> "1h".equals(b.getBuilder().getData().getTask().getBarSizeKey())).getBuilder().getData();
        assertEquals(3600000, data.getStepValue());
        assertEquals(10050, data.getBarAt(data.getBarCount() - 1).getClose());
        // a bar in the time the stand-in ran has ALPHA's own prices: it opens at 100.00, trades up to 100.50 and closes there
        ChartDataSource hour = data;
        assertTrue(java.util.stream.IntStream.range(0, hour.getBarCount()).mapToObj(hour::getBarAt)
                .anyMatch(b -> b.getOpen() == 10000 && b.getHigh() == 10050 && b.getLow() == 10000 && b.getClose() == 10050));
        assertEquals(Long.parseLong(alpha.get(9)), volume(data));

        Dialog settings = ChartSteps.settings(chart);
        SearchSteps.tap(settings.getWindow().getDecorView(), "Candle");
        ChartSteps.apply(settings);
        data = ChartSteps.bars(chart, b -> b.getBuilder().getChartType() == ChartType.CANDLE).getBuilder().getData();
        assertEquals("the bar size stays", 3600000, data.getStepValue());
    }

    /** The sum of the chart's volume study, the volume bars it draws. */
    private static long volume(ChartDataSource data) {
        for (int s = 0; s < data.getSeriesCount(); s++) {
            if ("VOLUME".equals(data.getSeriesName(s))) {
                long sum = 0;
                for (int i = 0; i < data.getBarCount(); i++) {
                    sum += data.getData(s, 0).getBarAt(i).getClose();
                }
                return Math.round(sum / data.getScale()); // kept as prices are, in units of 1/scale
            }
        }
        throw new AssertionError("no volume in " + data);
    }
}
