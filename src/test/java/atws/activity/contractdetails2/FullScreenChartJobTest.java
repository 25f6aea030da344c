package atws.activity.contractdetails2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.selectcontract.SearchSteps;
import atws.chart.ChartSteps;
import atws.chart.FullScreenChartActivity;
import stubs.brokerage.BrokerageServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class FullScreenChartJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    /** The chart of ALPHA's details, tapped, opens on the whole screen with the bar size chosen; a tap goes back; it opens again. */
    @Test public void theFullScreenChartOpensWithTheSameBarSizeAndGoesBack() {
        Activity details = ContractDetailsJobTest.openAlpha(SearchSteps.fromToolbar());
        ChartSteps.bars(details, b -> b.getBuilder().getBarCount() > 0);
        ChartSteps.selectTab(details, "1h");
        ChartSteps.bars(details, b -> "1h".equals(b.getBuilder().getData().getTask().getBarSizeKey()));

        ChartSteps.chart(details).performClick();
        FullScreenChartActivity full = LoginSteps.waitForActivity(details, FullScreenChartActivity.class);
        ChartSteps.bars(full, b -> "1h".equals(b.getBuilder().getData().getTask().getBarSizeKey()));

        ChartSteps.chart(full).performClick();
        assertTrue(full.isFinishing());
        LoginSteps.back(full, details);
        ChartSteps.bars(details, b -> "1h".equals(b.getBuilder().getData().getTask().getBarSizeKey()));

        ChartSteps.chart(details).performClick();
        FullScreenChartActivity again = LoginSteps.waitForActivity(details, FullScreenChartActivity.class);
        ChartSteps.bars(again, b -> "1h".equals(b.getBuilder().getData().getTask().getBarSizeKey()));
    }
}
